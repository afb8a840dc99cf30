package animation;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

/**
 * A Mask child of an Image: a bitmap (src) blended into the image with the image's
 * porterduffmode, with its own x, y, w, h, rotation, pivotX, pivotY, alpha and keyframe
 * animations. Values are in theme units; the image scales them. A negative size means the mask
 * bitmap's own size. With align="absolute" the position is in the image's parent space instead
 * of relative to the image.
 */
public class ImageMask extends AnimatedWidget {
    private final boolean alignAbsolute;

    public ImageMask(Element element, EngineWidgetRoot root) {
        super(element, root, false);
        alignAbsolute = "absolute".equalsIgnoreCase(element.getAttribute("align"));
    }

    public boolean isAlignAbsolute() {
        return alignAbsolute;
    }
}
