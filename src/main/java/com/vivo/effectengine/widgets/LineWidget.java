/*
 * Draws a straight line with the stroke paint from the widget position to an end point given by
 * the x1 and y1 expressions.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import org.w3c.dom.Element;

public class LineWidget extends GeometryWidget {
    protected Expression x1Expression;
    protected Expression y1Expression;

    public LineWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
    }

    @Override
    public void doRender(Canvas c) {
        // The end point is evaluated from the current variables on every render and passed through
        // scale(). The start point is used exactly as getX() and getY() return it.
        float x1 = scale((float)x1Expression.evaluate(mRoot.getVariables()));
        float y1 = scale((float)y1Expression.evaluate(mRoot.getVariables()));

        c.drawLine(getX(), getY(), x1, y1, strokePaint);
    }

    @Override
    void parseShapeAttributes(Element element) {
        x1Expression = Expression.build(element.getAttribute("x1"), mRoot);
        y1Expression = Expression.build(element.getAttribute("y1"), mRoot);
    }
}
