/*
 * Draws an arc or wedge inside the widget's box from expressions for start angle, sweep and stroke
 * width, which are evaluated against the root variables on every render, so they can change from
 * frame to frame.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import org.w3c.dom.Element;

public class ArcWidget extends GeometryWidget
{
    protected Expression startAngle;
    protected Expression sweepAngle;
    private boolean closure;

    public ArcWidget(Element element, EngineWidgetRoot root) throws WidgetException
    {
        super(element, root);
    }

    public void doRender(Canvas canvas)
    {
        float strokeExp = (float)strokeWidthExpression.evaluate(mRoot.getVariables());
        drawBounds.set(getLeft() + strokeExp, getTop() + strokeExp, getLeft() + getWidth() - strokeExp, getTop() + getHeight() - strokeExp);
        // The fill is drawn only when closure is set, and closure is also passed as useCenter, so
        // a filled shape is always a wedge through the centre.
        if(closure)
            canvas.drawArc(drawBounds, (float)startAngle.evaluate(mRoot.getVariables()), (float)sweepAngle.evaluate(mRoot.getVariables()), closure, fillPaint);
        if(strokeExp > 0.0F)
        {
            RectF strokeBounds = tempBounds;
            // The stroke oval is inset by half the stroke width: with box (10,10)-(110,110) and
            // stroke 4, the fill oval is (14,14)-(106,106) and the stroke oval (12,12)-(108,108).
            float width = strokeExp / 2.0F;
            strokeBounds.set(width + getLeft(), width + getTop(), (getLeft() + getWidth()) - width, (getTop() + getHeight()) - width);
            canvas.drawArc(tempBounds, (float)startAngle.evaluate(mRoot.getVariables()), (float)sweepAngle.evaluate(mRoot.getVariables()), closure, strokePaint);
        }
    }

    @Override
    void parseShapeAttributes(Element element)
    {
        startAngle = Expression.build(element.getAttribute("startAngle"), mRoot);
        // Any value other than a case-insensitive "true" leaves closure false.
        closure = Boolean.parseBoolean(element.getAttribute("closure"));
        sweepAngle = Expression.build(element.getAttribute("sweepAngle"), mRoot);
    }
}
