package app.view;

import android.graphics.Bitmap;

import org.w3c.dom.Element;

/**
 * Resolves the image an element names; the VR view gets its panorama through it.
 */
public interface ImageLoader {
    Bitmap loadBitmap(Element element);
}
