package com.vivo.effectengine.widgets.image;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.widgets.WidgetException;

import org.w3c.dom.Element;

/**
 * The Time tag: a time panel image, always drawn at its bitmap's size. Its image can be swapped
 * while the theme runs, so the root's updateWhenReset reloads it.
 */
public class ImageResettable extends ImageWidget {

    public ImageResettable(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        isTimePanel = true;
    }

    /**
     * Drops the cached bitmap and loads the current one again.
     */
    public void resetImage() {
        if (mBitmapProvider != null) {
            mBitmapProvider.clearBitmap();
        }
        mCurrentBitmap = null;
        updateBitmap(false);
        mRoot.requestRender();
    }
}
