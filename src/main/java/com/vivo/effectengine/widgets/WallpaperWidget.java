/*
 * An image widget that registers itself with the root as the wallpaper widget and picks its bitmap
 * loader by pad orientation. Two flags come from the element's attributes, and transparency is
 * turned off whenever change is on.
 */
package com.vivo.effectengine.widgets;

import animation.AnimatedWidget;
import com.vivo.effectengine.EngineWidgetRoot;
import app.engine.data.ImageLoader;
import com.vivo.effectengine.widgets.image.ImageWidget;

import org.w3c.dom.Element;

public class WallpaperWidget extends ImageWidget {
    private boolean supportChange;
    private boolean supportTransparent;

    public WallpaperWidget(Element element, EngineWidgetRoot engineWidget) throws WidgetException {
        super(element, engineWidget);
        this.supportTransparent = false;
        this.supportChange = false;
        this.mRoot.setWallpaperScreenWidget(this);
        String transparentAttr = element.getAttribute("supportTransparent");
        String changeAttr = element.getAttribute("supportChange");
        boolean changeEnabled = true;
        // Only the exact lowercase "true" turns a flag on. A missing attribute comes back from the
        // DOM as an empty string and gives false.
        this.supportTransparent = transparentAttr != null && transparentAttr.equals("true");
        if (changeAttr == null || !changeAttr.equals("true")) {
            changeEnabled = false;
        }
        this.supportChange = changeEnabled;
        // The two flags exclude each other: when both attributes are "true", supportChange stays
        // true and supportTransparent is reset to false.
        if (this.supportTransparent && this.supportChange) {
            this.supportTransparent = false;
        }
    }

    @Override
    protected void initBitmapProvider(EngineWidgetRoot engineWidget, String str) {
        int i;
        // Landscape pad roots load with mode 1 and portrait pad roots with mode 2, while any other
        // root uses the parent's provider.
        if (engineWidget.isPadLandRoot()) {
            i = 1;
        } else if (!engineWidget.isPadPortraitRoot()) {
            super.initBitmapProvider(engineWidget, str);
            return;
        } else {
            i = 2;
        }
        this.mBitmapProvider = ImageLoader.create(engineWidget, str, i);
    }

    public String getAnimationName() {
        AnimatedWidget animatedWidget = this.mAni;
        // Returns an empty string rather than null when there is no animation.
        return animatedWidget == null ? "" : animatedWidget.getSrc();
    }
}
