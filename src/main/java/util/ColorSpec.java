package util;

import android.graphics.Color;
import android.text.TextUtils;

import app.engine.data.VariableStore;

import com.vivo.effectengine.data.expression.Expression;

import org.w3c.dom.Element;

/**
 * An element's color attribute. It is either a color literal ("#RRGGBB", "#AARRGGBB" or a color
 * name) or an expression, evaluated on each getColor, whose text is such a literal or whose
 * number is the ARGB value. Without the attribute the color is opaque black.
 */
public class ColorSpec {
    private static final String TAG = "ColorSpec";

    private final int color;
    private final Expression expression;

    private ColorSpec(int color, Expression expression) {
        this.color = color;
        this.expression = expression;
    }

    public static ColorSpec parse(Element element) {
        String value = element.getAttribute("color");
        if (TextUtils.isEmpty(value)) {
            return new ColorSpec(Color.BLACK, null);
        }
        try {
            return new ColorSpec(Color.parseColor(value), null);
        } catch (IllegalArgumentException e) {
            // Not a literal, so an expression such as "@theme_color".
        }
        Expression expression = Expression.build(value, null);
        if (expression == null) {
            EffectEngineLog.logError(TAG, "illegal color " + value);
        }
        return new ColorSpec(Color.BLACK, expression);
    }

    public int getColor(VariableStore variables) {
        if (expression == null) {
            return color;
        }
        String text = expression.evaluateStr(variables);
        if (!TextUtils.isEmpty(text)) {
            try {
                return Color.parseColor(text);
            } catch (IllegalArgumentException e) {
                // A number, handled below.
            }
        }
        return (int) (long) expression.evaluate(variables);
    }
}
