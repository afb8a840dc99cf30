/*
 * Draws a filled circle centred in the widget's box, with its radius taken from the r expression.
 * When the evaluated stroke width is positive, it then draws a stroked circle on the fill's edge,
 * pushed out by half that width.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import org.w3c.dom.Element;

public class CircleWidget extends GeometryWidget
{
	protected Expression radius;

	public CircleWidget(Element element, EngineWidgetRoot root) throws WidgetException
	{
		super(element, root);
	}

	public void doRender(Canvas canvas)
	{
		float strokeExp = (float)strokeWidthExpression.evaluate(mRoot.getVariables());
		float radiusExp = (float)radius.evaluate(mRoot.getVariables());
		canvas.drawCircle(getLeft() + getWidth() / 2.0F, getTop() + getHeight() / 2.0F, radiusExp, fillPaint);
		if(strokeExp > 0.0F)
			canvas.drawCircle(getLeft() + getWidth() / 2.0F, getTop() + getHeight() / 2.0F, radiusExp + strokeExp / 2.0F, strokePaint);
	}

	@Override
	void parseShapeAttributes(Element element)
	{
		radius = Expression.build(element.getAttribute("r"), mRoot);
	}
}
