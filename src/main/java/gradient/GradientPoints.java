/*
 * Parses the GradientPoint elements found under a gradient XML element into a list of colors and a
 * list of positions, then turns them into the primitive arrays that Android gradient shaders take.
 * Parsing runs once, in the constructor, and both getters read the lists it filled.
 */
package gradient;

import util.EffectEngineLog;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GradientPoints {

    private List colors = new ArrayList();

    private List positions = new ArrayList();

    public GradientPoints(Element element) {
        parsePoints(element);
    }

    /**
     * getElementsByTagName searches the whole subtree, not only direct children. Any exception,
     * such as an unparsable color or position, ends the loop and is only logged, so the points
     * read before it stay in the lists.
     */
    private void parsePoints(Element element) {
        try {
            NodeList nodeList = element.getElementsByTagName("GradientPoint");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element item = (Element) nodeList.item(i);
                if (item == null) {
                    continue;
                }

                String color = item.getAttribute("color");
                if (!TextUtils.isEmpty(color)) {
                    // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a named color, and the
                    // packed ARGB int is stored boxed.
                    colors.add(Color.parseColor(color));
                }

                String position = item.getAttribute("position");
                if (TextUtils.isEmpty(position)) {
                    // getPositions returns null when any point lacks a position, so the shader
                    // spaces the colors evenly.
                    positions.add(null);
                } else {
                    positions.add(Float.parseFloat(position));
                }
            }
        } catch (Throwable e) {
            EffectEngineLog.logWarning("GradientPoint", "parseGradientPoint error : " + e);
        }
    }

    /**
     * Unboxes the colors in the order the points appeared; with no colored points the array is
     * empty.
     */
    public int[] getColors() {
        int[] result = new int[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            result[i] = (Integer) colors.get(i);
        }

        return result;
    }

    /**
     * A single null entry discards the whole array, so positions [0.0, null, 1.0] yield null
     * rather than a partial array.
     */
    public float[] getPositions() {
        float[] result = new float[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            Object position = positions.get(i);
            if (position == null) {
                return null;
            }
            result[i] = (Float) position;
        }

        return result;
    }

}
