/*
 * Builds an Android Linear, Radial or Sweep gradient Shader from the first child element of a
 * gradient description, with its coordinates held as expressions evaluated against the widget
 * root's variables. The constructor calls parse, which reads the attributes and the
 * GradientPoints, marks the object parsed and immediately pushes one shader to the callback under
 * the given index. createShader is public, so it can be called again later to rebuild the shader
 * from the current variable values. Errors are logged and yield no shader instead of propagating.
 */
package gradient;

import util.EffectEngineLog;
import util.EngineUtils;

import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;

public class GradientShader {

    /**
     * Maps the engine's tile mode names to the android platform names,
     * such as "STRETCH" corresponding to "Shader.TileMode.CLAMP"
     */
    public static final HashMap tileModes = new HashMap();

    static {
        tileModes.put("STRETCH", "CLAMP");
        tileModes.put("LOOP", "REPEAT");
        tileModes.put("MIRROR", "MIRROR");

        // Cap-style names share this table, so a tileMode of SQUARE, SEMICIRCLE or BUTT maps to a
        // name that Shader.TileMode.valueOf rejects, and createShader then logs and returns null.
        tileModes.put("SQUARE", "SQUARE");
        tileModes.put("SEMICIRCLE", "ROUND");
        tileModes.put("BUTT", "BUTT");
    }

    private GradientPoints gradientPoints;

    private Expression startX;

    private Expression startY;

    private Expression radius;

    private Expression endX;

    private Expression endY;

    /**
     * Set from the child element's tag name, which createShader matches against "Linear", "Radial"
     * or "Sweep".
     */
    private String gradientType;

    /**
     * After parsing, holds a Shader.TileMode constant name, or null when the attribute named
     * something absent from the table.
     */
    private String tileMode;

    public interface ShaderCallback {
        void setGradientShader(int index, Shader shader);
    }

    private final ShaderCallback callback;

    private final int index;

    private final EngineWidgetRoot root;

    /**
     * Set only once the attributes and points are in place, so dispatchShader never builds from
     * half-filled fields.
     */
    private boolean parsed = false;

    public GradientShader(EngineWidgetRoot root, Element element, int index, ShaderCallback callback) {
        this.root = root;
        this.index = index;
        this.callback = callback;

        parse(element);
    }

    /**
     * A null result from createShader is dropped, so the callback is never handed a null shader.
     */
    private void dispatchShader() {
        if (!parsed) {
            return;
        }

        Shader shader = createShader();
        if (shader != null) {
            callback.setGradientShader(index, shader);
        }
    }

    /**
     * All five coordinate expressions are built whatever the gradient type: x1 and y1 are read
     * only for Linear, and r only for Radial.
     */
    private void parseAttributes(Element element) {
        gradientType = element.getTagName();

        startX = Expression.build(element.getAttribute("x"), root);
        startY = Expression.build(element.getAttribute("y"), root);
        endX = Expression.build(element.getAttribute("x1"), root);
        endY = Expression.build(element.getAttribute("y1"), root);
        radius = Expression.build(element.getAttribute("r"), root);

        tileMode = element.getAttribute("tileMode");
        if (TextUtils.isEmpty(tileMode)) {
            tileMode = "CLAMP";
        } else {
            // Upper-casing makes the lookup case-insensitive, so "loop" becomes "LOOP" and maps to
            // "REPEAT".
            tileMode = tileMode.toUpperCase(Locale.US);
            tileMode = (String) tileModes.get(tileMode);
        }
    }

    /**
     * The expressions are evaluated on every call, so each new shader reflects the variables'
     * current values. An unknown tag name falls out of the switch to null. Constructor errors,
     * such as fewer than two colors, a positions array whose length differs from the colors array,
     * or a null tile mode, are logged and also give null. Sweep takes no tile mode.
     */
    public Shader createShader() {
        try {
            switch (gradientType) {
                case "Linear":
                    return new LinearGradient(
                            (float) startX.evaluate(root.getVariables()),
                            (float) startY.evaluate(root.getVariables()),
                            (float) endX.evaluate(root.getVariables()),
                            (float) endY.evaluate(root.getVariables()),
                            gradientPoints.getColors(),
                            gradientPoints.getPositions(),
                            Shader.TileMode.valueOf(tileMode));
                case "Radial":
                    return new RadialGradient(
                            (float) startX.evaluate(root.getVariables()),
                            (float) startY.evaluate(root.getVariables()),
                            (float) radius.evaluate(root.getVariables()),
                            gradientPoints.getColors(),
                            gradientPoints.getPositions(),
                            Shader.TileMode.valueOf(tileMode));
                case "Sweep":
                    return new SweepGradient(
                            (float) startX.evaluate(root.getVariables()),
                            (float) startY.evaluate(root.getVariables()),
                            gradientPoints.getColors(),
                            gradientPoints.getPositions());
            }
        } catch (Throwable t) {
            EffectEngineLog.logWarning("Gradient", "getShader error : " + t);
        }
        return null;
    }

    /**
     * Only the first child element is read, and any later siblings are ignored. Without a child
     * element nothing is parsed and no shader is dispatched. Calling this again re-parses and
     * dispatches a fresh shader.
     */
    public void parse(Element element) {
        try {
            Element firstElement = EngineUtils.getFirstChildElement(element);
            if (firstElement != null) {
                parseAttributes(firstElement);

                gradientPoints = new GradientPoints(firstElement);
                parsed = true;

                dispatchShader();
            }
        } catch (Exception e) {
            EffectEngineLog.logWarning("Gradient", "parserAttribute error : " + e);
        }
    }

}
