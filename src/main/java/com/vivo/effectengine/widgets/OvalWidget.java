/*
 * Draws a filled oval inside the widget bounds, plus an outline when the evaluated stroke width is
 * positive.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

public class OvalWidget extends GeometryWidget {
    public OvalWidget(Element el, EngineWidgetRoot root) throws WidgetException {
        super(el, root);
    }

    @Override // com.vivo.effectengine.widgets.BaseWidget
    public void doRender(Canvas canvas) {
        float strokeWidth = (float) this.strokeWidthExpression.evaluate(this.mRoot.getVariables());
        this.drawBounds.set(((float) getLeft()) + strokeWidth, ((float) getTop()) + strokeWidth, ((float) getLeft()) + ((float) getWidth()) - strokeWidth, ((float) getTop()) + ((float) getHeight()) - strokeWidth);
        canvas.drawOval(this.drawBounds, this.fillPaint);
        if (strokeWidth > 0.0f) {
            // The fill is inset by the full stroke width and the stroke path by half of it,
            // because the stroke is centred on its path. Example: width 100 with stroke 4 gives
            // fill 4 to 96 and a stroke path 2 to 98 that covers 0 to 4.
            this.tempBounds.set(((float) getLeft()) + (strokeWidth / 2.0f), ((float) getTop()) + (strokeWidth / 2.0f), ((float) getLeft()) + ((float) getWidth()) - (strokeWidth / 2.0f), ((float) getTop()) + ((float) getHeight()) - (strokeWidth / 2.0f));
            canvas.drawOval(this.tempBounds, this.strokePaint);
        }
    }

    @Override
    void parseShapeAttributes(Element el) {
    }
}
