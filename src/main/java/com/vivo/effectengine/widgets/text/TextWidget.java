package com.vivo.effectengine.widgets.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.AnimatedWidget;
import com.vivo.effectengine.widgets.WidgetException;

import org.w3c.dom.Element;

import util.ColorSpec;
import util.EngineUtils;

/**
 * One line of text at x/y, placed by align/alignV. The text is the expression attribute (a string
 * or number expression over the root's variables), else the string attribute (a name in the
 * theme's strings/strings.xml), else the text attribute as written. It is read at draw time, so
 * Array copies show their own index. size is in theme units; color may be an expression.
 */
public class TextWidget extends AnimatedWidget {
    private static final float DEFAULT_SIZE = 24f;

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;
    private final String mStringName;
    private final Expression mExpression;
    private final Expression mSize;
    private final ColorSpec mColor;

    public TextWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        mText = element.getAttribute("text");
        mStringName = element.getAttribute("string");
        mExpression = Expression.build(element.getAttribute("expression"), root);
        mSize = Expression.build(element.getAttribute("size"), root);
        mColor = ColorSpec.parse(element);
    }

    /**
     * The text to draw now.
     */
    protected String getText() {
        if (mExpression != null) {
            return mExpression.evaluateStr(mRoot.getVariables());
        }
        if (!TextUtils.isEmpty(mStringName)) {
            return mRoot.getStringValue(mStringName);
        }
        return mText;
    }

    @Override
    public void doRender(Canvas canvas) {
        String text = getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        mPaint.setTextSize(scale(mSize == null ? DEFAULT_SIZE : evaluate(mSize)));
        int color = mColor.getColor(mRoot.getVariables());
        mPaint.setColor(color);
        mPaint.setAlpha(EngineUtils.multiplyAlpha(Color.alpha(color), getAlpha()));
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        float left = getLeft(getX(), mPaint.measureText(text));
        float top = getTop(getY(), metrics.descent - metrics.ascent);
        canvas.drawText(text, left, top - metrics.ascent, mPaint);
    }
}
