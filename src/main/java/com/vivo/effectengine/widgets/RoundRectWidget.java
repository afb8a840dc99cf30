/*
 * Draws a rounded rectangle whose corner radii come from a "cornerRadius" attribute of the form
 * "x,y". It fills the rectangle inset by the stroke width and, when that width is positive,
 * outlines it inset by half the width.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import org.w3c.dom.Element;

public class RoundRectWidget extends GeometryWidget {

    @Override
    void parseShapeAttributes(Element e) {
        String valueStr = e.getAttribute("cornerRadius");
        // The first comma-separated part sets the horizontal radius and the second the vertical
        // one; any further parts are ignored.
        if (valueStr != null) {
            String[] corners = valueStr.split(",");
            radiusX = Expression.build(corners[0], mRoot);
            radiusY = Expression.build(corners[1], mRoot);
        }
    }

    public RoundRectWidget(Element e, EngineWidgetRoot root) throws WidgetException {
        super(e, root);
    }


    protected Expression radiusX;
    protected Expression radiusY;


    @Override
    public void doRender(Canvas canvas) {
        // Nothing is drawn unless both radii were parsed.
        if (radiusX == null || radiusY == null) {
            return;
        }
        // The stroke width, radii and bounds are re-evaluated on every render; a 100-wide widget
        // at left 0 with width 4 fills from 4 to 96 and strokes along 2 to 98.
        float inset = (float) strokeWidthExpression.evaluate(mRoot.getVariables());
        drawBounds.set(getLeft() + inset, getTop() + inset,
                getLeft() + getWidth() - inset, getTop() + getHeight() - inset);
        canvas.drawRoundRect(drawBounds, (float) radiusX.evaluate(mRoot.getVariables()),
                (float) radiusY.evaluate(mRoot.getVariables()), fillPaint);
        if (inset > 0) {
            tempBounds.set(getLeft() + inset / 2, getTop() + inset / 2,
                    getLeft() + getWidth() - inset / 2, getTop() + getHeight() - inset / 2);
            canvas.drawRoundRect(tempBounds, (float) radiusX.evaluate(mRoot.getVariables()),
                    (float) radiusY.evaluate(mRoot.getVariables()), strokePaint);
        }
    }

}
