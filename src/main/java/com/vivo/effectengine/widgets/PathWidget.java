/*
 * Draws a rectangle or a quadratic curve whose coordinates come from expressions in the element's
 * attributes. The constructor picks the shape from the "type" attribute and builds one expression
 * per coordinate. It sets up one main paint and, when "shadow" is true, two extra stroke paints
 * and paths. Each render calls updatePath, which re-evaluates coordinates only when something
 * changed (the widget height for both shapes, and the control point for the curve) and caches them
 * in values. It then draws the main path and any shadow paths.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import org.w3c.dom.Element;
import util.ColorSpec;
import util.EffectEngineLog;

/**
 * Shape specified with a path.
 */
public class PathWidget extends AnimatedWidget {

    /**
     * Draws the shape itself; its color is set once at construction, and only its alpha is
     * refreshed on each update.
     */
    protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Path path = new Path();

    /**
     * One expression per coordinate, in the order read for the chosen type; values holds their
     * last evaluated results at the same indices.
     */
    private Expression[] expressions;
    private float values[];
    private ColorSpec colorSpec;
    private float strokeWidth;
    /**
     * Height seen at the last coordinate refresh; it starts at 0, so coordinates are first
     * computed once the widget reports a different height.
     */
    private float lastHeight;
    private boolean shadowEnabled;
    protected Paint shadowOuterPaint;
    protected Paint shadowInnerPaint;
    protected Path shadowOuterPath;
    protected Path shadowInnerPath;

    public PathWidget(Element e, EngineWidgetRoot root) throws WidgetException {
        super(e, root);
        // With no element, typeIndex stays -1, so updatePath never builds a path.
        if (e == null) {
            EffectEngineLog.logError("PathWidget", "null element");
            return;
        }
        String typeStr = e.getAttribute("type");
        int i = 0;
        // The position of the matching name in SHAPE_TYPES becomes typeIndex: "rect" is 0 with
        // left, top, right, bottom, and "quad" is 1 with toX/toY, moveX/moveY and fromX/fromY at
        // indices 0 to 5.
        for (String type : SHAPE_TYPES) {
            if (type.equals(typeStr)) {
                typeIndex = i;
                switch (i) {
                case 0:
                    expressions = new Expression[] {
                            Expression.build(e.getAttribute("left"), mRoot),
                            Expression.build(e.getAttribute("top"), mRoot),
                            Expression.build(e.getAttribute("right"), mRoot),
                            Expression.build(e.getAttribute("bottom"), mRoot)
                    };
                    break;
                case 1:
                    expressions = new Expression[] {
                            Expression.build(e.getAttribute("toX"), mRoot),
                            Expression.build(e.getAttribute("toY"), mRoot),
                            Expression.build(e.getAttribute("moveX"), mRoot),
                            Expression.build(e.getAttribute("moveY"), mRoot),
                            Expression.build(e.getAttribute("fromX"), mRoot),
                            Expression.build(e.getAttribute("fromY"), mRoot)
                    };
                    break;
                }
            }
            i++;
        }
        // An unknown or absent type leaves typeIndex at -1 and aborts construction.
        if (typeIndex < 0) {
            throw new WidgetException("unsupported type " + typeStr);
        }
        values =
                new float[expressions != null ? expressions.length : 0];
        colorSpec = ColorSpec.parse(e);
        fillPaint.setColor(getColor());
        strokeWidth = evaluateScaled(Expression.build(e.getAttribute("width"), mRoot));
        // A width that evaluates to exactly 0 becomes 1, so the stroke width and the shadow
        // offsets derived from it are never zero.
        if (strokeWidth == 0) {
            strokeWidth = 1;
        }
        fillPaint.setStrokeWidth(strokeWidth);

        String style = e.getAttribute("style");
        // Any style other than "stroke" or "fill" leaves the paint's existing style unchanged.
        if (!TextUtils.isEmpty(style)) {
            if ("stroke".equals(style)) {
                fillPaint.setStyle(Paint.Style.STROKE);
            } else if ("fill".equals(style)) {
                fillPaint.setStyle(Paint.Style.FILL);
            }
        }
        shadowEnabled = Boolean.parseBoolean(e.getAttribute("shadow"));
        // Shadow paints always stroke, with the same width as the main paint; their colors are set
        // on every update in updatePath.
        if (shadowEnabled) {
            shadowOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowOuterPath = new Path();
            shadowInnerPath = new Path();
            shadowOuterPaint.setStyle(Paint.Style.STROKE);
            shadowInnerPaint.setStyle(Paint.Style.STROKE);
            shadowOuterPaint.setStrokeWidth(strokeWidth);
            shadowInnerPaint.setStrokeWidth(strokeWidth);
        }
    }

    private float evaluateScaled(Expression expr) {
        return scale(evaluate(expr));
    }

    @Override
    public void doRender(Canvas canvas) {
        if (isVisible()) {
            updatePath();
            canvas.save();
            canvas.drawPath(path, fillPaint);
            if (shadowEnabled) {
                canvas.drawPath(shadowOuterPath, shadowOuterPaint);
                canvas.drawPath(shadowInnerPath, shadowInnerPaint);
            }
            canvas.restore();
        }
    }

    protected void updatePath() {
        if (typeIndex >= 0) {
            // Alpha is applied on every update, even when the cached geometry is reused.
            int alpha = getAlpha();
            fillPaint.setAlpha(alpha);
            switch (typeIndex) {
            case 0:
                // Rectangle coordinates are re-evaluated only when the height changes, so other
                // variable changes are not picked up until then; the offsets are added fresh on
                // each render.
                float currentHeight = getHeight();
                if (currentHeight != lastHeight) {
                    lastHeight = currentHeight;
                    for (int i = expressions.length - 1; i >= 0; i--) {
                        values[i] = evaluateScaled(expressions[i]);
                    }
                }
                float offsetX = getOffsetX();
                float offsetY = getOffsetY();
                path.rewind();
                // 使用values数组中的值来创建矩形路径
                path.addRect(values[0] + offsetX, values[1] + offsetY, values[2] + offsetX,
                        values[3] + offsetY, Path.Direction.CW);
                break;
            case 1:
                // The control point is evaluated on every render, and the path is rebuilt only if
                // it differs from the cached values[2] and values[3]; the other coordinates are
                // refreshed inside that branch only if the height also changed.
                float x = evaluateScaled(expressions[2]);
                float y = evaluateScaled(expressions[3]);
                if (x != values[2] || y != values[3]) {
                    values[2] = x;
                    values[3] = y;
                    // x and y now include the offsets once, matching the end points computed
                    // below.
                    x += getOffsetX();
                    y += getOffsetY();
                    currentHeight = getHeight();
                    if (currentHeight != lastHeight) {
                        lastHeight = currentHeight;
                        for (int i = expressions.length - 1; i >= 0; i--) {
                            values[i] = evaluateScaled(expressions[i]);
                        }
                    }
                    path.rewind();
                    if (shadowEnabled) {
                        shadowOuterPath.rewind();
                        shadowInnerPath.rewind();
                    }
                    float toX = values[0] + getOffsetX();
                    float toY = values[1] + getOffsetY();
                    float fromX = values[4] + getOffsetX();
                    float fromY = values[5] + getOffsetY();
                    // The curve starts at (toX, toY), bends toward the control point and ends at
                    // (fromX, fromY).
                    path.moveTo(toX, toY);
                    path.quadTo(x, y, fromX, fromY);
                    if (shadowEnabled) {
                        // The outer shadow is two copies of the curve shifted up and down by
                        // strokeWidth, and the inner shadow is two copies shifted by twice that;
                        // for example, strokeWidth 3 puts outer copies at y±3 and inner copies at
                        // y±6.
                        float xOffset = strokeWidth;
                        shadowOuterPath.moveTo(toX, toY - xOffset);
                        shadowOuterPath.quadTo(x, y - xOffset, fromX, fromY - xOffset);
                        shadowOuterPath.moveTo(toX, toY + xOffset);
                        shadowOuterPath.quadTo(x, y + xOffset, fromX, fromY + xOffset);
                        xOffset *= 2;
                        shadowInnerPath.moveTo(toX, toY - xOffset);
                        shadowInnerPath.quadTo(x, y - xOffset, fromX, fromY - xOffset);
                        shadowInnerPath.moveTo(toX, toY + xOffset);
                        shadowInnerPath.quadTo(x, y + xOffset, fromX, fromY + xOffset);
                    }
                }
                // Shadow colors keep the fill's RGB with a fraction of the current alpha: alpha
                // 255 gives 42 for the outer paint and 31 for the inner one. They update even when
                // the path is reused.
                if (shadowEnabled) {
                    int rgb = fillPaint.getColor() & 0x00FFFFFF;
                    shadowOuterPaint.setColor((alpha / 6) << 24 | rgb);
                    shadowInnerPaint.setColor((alpha / 8) << 24 | rgb);
                }
                break;
            }
        }
    }

    /**
     * Evaluates the parsed color against the root's variables; the constructor calls it once to
     * color fillPaint.
     */
    protected int getColor() {
        return colorSpec.getColor(mRoot.getVariables());
    }

    /**
     * A type's position in this array is the typeIndex used by the switch statements.
     */
    public static final String[] SHAPE_TYPES = { "rect", "quad" };

    private int typeIndex = -1;
}
