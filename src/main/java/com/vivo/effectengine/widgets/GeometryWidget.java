/*
 * Base for shape widgets that draw with a stroke paint and a fill paint, both set up from XML
 * attributes. The constructor creates both anti-aliased paints. It then parses the base attributes
 * (colors, stroke width, cap, dash pattern), lets the subclass read its shape attributes, and
 * finally hooks up optional fill and stroke gradients. Gradient shaders come back through
 * setGradientShader, which puts each on the matching paint and requests a new render.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.image.ImageWidget;

import gradient.GradientShader;
import util.EffectEngineLog;
import util.EngineUtils;

import java.util.Locale;

import org.w3c.dom.Element;

public abstract class GeometryWidget extends ImageWidget implements GradientShader.ShaderCallback {
    protected RectF drawBounds;

    protected RectF tempBounds;

    protected Paint strokePaint;

    protected Paint fillPaint;

    protected Expression strokeWidthExpression;

    public GeometryWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        drawBounds = new RectF();
        tempBounds = new RectF();
        // Runs after the paints exist because each parse step writes into them.
        parseElement(element);
    }

    private void parseGradients(Element element) {
        Element fillGradiementElement = EngineUtils.findChildIgnoreCase(element, "FillGradient");
        Element strokeGradiementElement = EngineUtils.findChildIgnoreCase(element, "StrokeGradient");

        // 0 = fill, 1 = stroke
        if (fillGradiementElement != null) {
            // The shader object receives this widget as its callback, and its result reaches the
            // paints through setGradientShader with the index passed here.
            new GradientShader(mRoot, fillGradiementElement, 0, this);
        }

        if (strokeGradiementElement != null) {
            new GradientShader(mRoot, strokeGradiementElement, 1, this);
        }
    }

    private void parseElement(Element element) {
        // One catch covers all three steps. An exception in an earlier step, such as
        // Color.parseColor rejecting a bad strokeColor, skips the shape attributes and gradients
        // that follow.
        try {
            parseBaseAttributes(element);
            parseShapeAttributes(element);
            parseGradients(element);
        } catch (Throwable e) {
            EffectEngineLog.logWarning("Geometry", "parseElement error " + e);
        }
    }

    private void parseBaseAttributes(Element element) {
        String strokeColor = element.getAttribute("strokeColor");

        if (!TextUtils.isEmpty(strokeColor)) {
            strokePaint.setColor(Color.parseColor(strokeColor));
        }
        String fillColor = element.getAttribute("fillColor");

        // Values containing '+' or '@' are not parsed as colors, so the fill paint keeps its
        // default color.
        if (!TextUtils.isEmpty(fillColor) && !fillColor.contains("+") && !fillColor.contains("@")) {
            fillPaint.setColor(Color.parseColor(fillColor));
        }
        // A missing weight becomes the constant 0, and a stroke width of 0 makes Android draw a
        // one-pixel hairline.
        if (TextUtils.isEmpty(element.getAttribute("weight"))) {
            strokeWidthExpression = Expression.build("0", mRoot);
        } else {
            strokeWidthExpression = Expression.build(element.getAttribute("weight"), mRoot);
        }

        // The width is evaluated once here with the variables as they are now, and this class does
        // not recompute it later.
        strokePaint.setStrokeWidth((float) strokeWidthExpression.evaluate(mRoot.getVariables()));
        String cap = element.getAttribute("cap");

        if (!TextUtils.isEmpty(cap)) {
            // Locale.US keeps the upper-casing independent of the device language. A lookup that
            // yields no valid Paint.Cap name throws, is only logged, and leaves the default cap.
            String upperCase = cap.toUpperCase(Locale.US);

            try {
                strokePaint.setStrokeCap(Paint.Cap.valueOf((String) GradientShader.tileModes.get(upperCase)));
                fillPaint.setStrokeCap(Paint.Cap.valueOf((String) GradientShader.tileModes.get(upperCase)));
            } catch (Exception e) {
                EffectEngineLog.logWarning("Geometry", "parseGeoBaseAttributes cap error : " + e);
            }
        }
        String dottedLine = element.getAttribute("dottedLine");

        if (!TextUtils.isEmpty(dottedLine)) {
            try {
                // For example "10,5" gives {10, 5}: 10 units drawn and 5 skipped, starting from
                // phase 0. DashPathEffect needs an even count of at least two, and odd counts or
                // non-numbers throw and are only logged.
                String[] lines = dottedLine.split(",");
                float[] ds = new float[lines.length];

                for (int i = 0; i < lines.length; i++) {
                    ds[i] = Float.parseFloat(lines[i]);
                }
                strokePaint.setPathEffect(new DashPathEffect(ds, 0));
            } catch (Exception e) {
                EffectEngineLog.logWarning("Geometry", "parseGeoBaseAttributes dottedLine error : " + e);
            }
        }
    }

    /**
     * Called from the GeometryWidget constructor before the subclass constructor body runs. Any
     * subclass field set here must have no initializer, or the initializer would reset it after
     * this call.
     */
    abstract void parseShapeAttributes(Element element);

    @Override
    public void setGradientShader(int i, Shader shader) {
        // Index 0 goes to the fill paint and 1 to the stroke paint. Any other index changes
        // nothing but still requests a render.
        if (i == 0) {
            fillPaint.setShader(shader);
        } else if (i == 1) {
            strokePaint.setShader(shader);
        }
        mRoot.requestRender();
    }
}
