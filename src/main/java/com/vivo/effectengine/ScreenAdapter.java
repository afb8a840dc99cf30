/*
 * Works out how a layout designed for a fixed reference screen maps onto the real display or
 * widget container. The constructor picks a design width, height and density from the root's kind.
 * parseSize reads the layout's size and density attributes and derives the pixel scaling.
 * resolveRect measures the screen and may shrink it to the design width, recording the factor in
 * scaleX. setScreenVariables then publishes the results as screen variables. Several getters
 * return 1 in place of an unset zero.
 */
package com.vivo.effectengine;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.w3c.dom.Element;
import util.EffectEngineLog;
import util.EngineUtils;
import util.MultiScreenDetector;

public class ScreenAdapter {
    /**
     * Factor from layout units to pixels. It is densityDpi over resDensity when scaling by
     * density, otherwise screen width over the layout's screenWidth.
     */
    private float densityScale;
    private float height;
    /**
     * rawScreenHeight and rawScreenWidth hold the screen size after rotation and pad handling but
     * before any shrink to the design width.
     */
    private int rawScreenHeight;
    private int rawScreenWidth;
    private int resDensity;
    /**
     * Screen size in the units the layout is drawn in; resolveRect may shrink it to the design
     * width.
     */
    protected int screenHeight;
    protected int screenWidth;
    /**
     * Set only when scaleX differs from 1, so null means no display scaling.
     */
    public Matrix scaleMatrix;
    protected boolean scaleByDensity;
    private int targetDensity;
    private float width;
    private int designWidth;
    private int designHeight;
    private int designDensity;
    public float scaleX = 1.0f;
    // scale is the display scale (scaleX); doRender writes the widget crop offsets and the canvas
    // scale, which touch code reads back through getTranslateX/Y and getScaleY.
    public float scale = 1.0f;
    public float canvasScale = 1.0f;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    protected int densityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
    private boolean padScreen = false;

    /**
     * With a null root nothing is measured, so the getters return their defaults: zero sizes and
     * scales of 1. parseSize must run before setScreenVariables, which reads the densityScale and
     * scaleX that parseSize fills.
     */
    public ScreenAdapter(Element root, EngineWidgetRoot widgetRoot) {
        if (widgetRoot != null) {
            boolean isPad = true;
            if (!widgetRoot.isPadLandRoot() && !widgetRoot.isPadPortraitRoot()) {
                isPad = false;
            }
            this.padScreen = isPad;
            // Pad landscape, pad portrait and all other roots each get their own design size and
            // density; a fold screen then replaces all three.
            this.designWidth = isPad ? widgetRoot.isPadLandRoot() ? 2560 : 1600 : 1080;
            this.designHeight = this.padScreen ? widgetRoot.isPadLandRoot() ? 2560 : 1600 : 1080;
            this.designDensity = this.padScreen ? widgetRoot.isPadLandRoot() ? 568 : 355 : 240;
            if (widgetRoot.mIsFoldScreen) {
                this.designWidth = 1916;
                this.designHeight = 1916;
                this.designDensity = 426;
            }
            parseSize(root, widgetRoot);
            setScreenVariables(widgetRoot);
        }
    }

    /**
     * A zero canvasScale reads as 1, the same fallback getScaleX and getDensityScale use, so
     * callers never receive a zero scale.
     */
    public float getScaleY() {
        float f = this.canvasScale;
        if (f == 0.0f) {
            return 1.0f;
        }
        return f;
    }

    public float getHeight() {
        return this.height;
    }

    public float getScaleX() {
        float f = this.scaleX;
        if (f == 0.0f) {
            return 1.0f;
        }
        return f;
    }

    public int getRawScreenWidth() {
        return this.rawScreenWidth;
    }

    public float getDensityScale() {
        float f = this.densityScale;
        if (f == 0.0f) {
            return 1.0f;
        }
        return f;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getTargetDensity() {
        return this.targetDensity;
    }

    public float getTranslateX() {
        return this.offsetX;
    }

    public float getTranslateY() {
        return this.offsetY;
    }

    // In edit mode the canvas scale is the extra edit-mode scale.
    public float getEditModeScale() {
        return this.canvasScale;
    }

    public float getWidth() {
        return this.width;
    }

    private void setScreenVariables(EngineWidgetRoot widgetRoot) {
        // screen_height and screen_width are given in layout units by dividing the pixel size by
        // densityScale; for example, 2400 with a densityScale of 1 stays 2400.
        EngineUtils.setNumberValue("screen_density", widgetRoot.getVariables(), (double) this.densityDpi);
        EngineUtils.setNumberValue("screen_height", widgetRoot.getVariables(), (double) (((float) this.screenHeight) / this.densityScale));
        EngineUtils.setNumberValue("screen_width", widgetRoot.getVariables(), (double) (((float) this.screenWidth) / this.densityScale));
        // On a fold screen the size variables are set again. They get the layout-unit values when
        // the detected width is above 2200, real pixel sizes when saveRealWidth is set, and fixed
        // values otherwise.
        if (widgetRoot.mIsFoldScreen) {
            if (MultiScreenDetector.getScreenWidth(widgetRoot.getContext(), 0) > 2200) {
                EngineUtils.setNumberValue("screen_height", widgetRoot.getVariables(), (double) (((float) this.screenHeight) / this.densityScale));
                EngineUtils.setNumberValue("screen_width", widgetRoot.getVariables(), (double) (((float) this.screenWidth) / this.densityScale));
            } else if (widgetRoot.saveRealWidth) {
                EngineUtils.setNumberValue("screen_height", widgetRoot.getVariables(), (double) MultiScreenDetector.getScreenHeight(widgetRoot.getContext(), 0));
                EngineUtils.setNumberValue("screen_width", widgetRoot.getVariables(), (double) MultiScreenDetector.getScreenWidth(widgetRoot.getContext(), 0));
            } else {
                EngineUtils.setNumberValue("screen_height", widgetRoot.getVariables(), 2160.0d);
                EngineUtils.setNumberValue("screen_width", widgetRoot.getVariables(), 1916.0d);
            }
        }
        // Multiplying by scaleX undoes the shrink in resolveRect: a height reduced to 2400 with
        // scaleX 1.333 comes back near 3200.
        EngineUtils.setNumberValue("raw_screen_height", widgetRoot.getVariables(), (double) ((float) this.screenHeight * this.scaleX));
        EngineUtils.setNumberValue("raw_screen_width", widgetRoot.getVariables(), (double) ((float) this.screenWidth * this.scaleX));
    }

    private void resolveRect(EngineWidgetRoot widgetRoot, int size) {
        int rawWidth = 0;
        int rawHeight = 0;
        Display display = ((WindowManager) widgetRoot.getContext().getSystemService("window")).getDefaultDisplay();
        // If getRealSize throws, the width and height stay 0 and the steps below work on a zero
        // size. Widgets measure their container instead of the whole display.
        try {
            Point point = new Point();
            display.getRealSize(point);
            if (widgetRoot.isWidget()) {
                rawWidth = widgetRoot.getContainerWidth();
                rawHeight = widgetRoot.getContainerHeight();
            } else {
                rawWidth = point.x;
                rawHeight = point.y;
            }
            EffectEngineLog.logDebug("RootDisplay", "resolveRect, screenWidth = " + rawWidth + ", screenHeight = " + rawHeight);
        } catch (Exception e) {
            EffectEngineLog.logDebug("RootDisplay", "resolveRect, getRealSize fail!");
        }
        int rotation = display.getRotation();
        boolean isRotated = true;
        // Width and height are swapped at 90 and 270 degrees so screenWidth is the portrait width,
        // except for widgets on an unfolded screen.
        if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) {
            isRotated = false;
        }
        if (!EngineUtils.isUnfoldedScreen(widgetRoot.getContext().getResources().getConfiguration()) || !widgetRoot.isWidget()) {
            if (isRotated) {
                this.screenWidth = rawHeight;
                this.screenHeight = rawWidth;
            } else {
                this.screenHeight = rawHeight;
                this.screenWidth = rawWidth;
            }
        } else {
            this.screenHeight = rawHeight;
            this.screenWidth = rawWidth;
        }
        // Pad roots ignore rotation: a landscape root always gets the long side as its width and a
        // portrait root the short side.
        if (widgetRoot.isPadLandRoot() || widgetRoot.isPadPortraitRoot()) {
            int longSide = Math.max(this.screenHeight, this.screenWidth);
            int shortSide = Math.min(this.screenHeight, this.screenWidth);
            this.screenWidth = widgetRoot.isPadLandRoot() ? longSide : shortSide;
            this.screenHeight = widgetRoot.isPadLandRoot() ? shortSide : longSide;
        }
        this.rawScreenWidth = this.screenWidth;
        this.rawScreenHeight = this.screenHeight;
        // When the screen is wider than the design and the layout did not ask for exactly this
        // width, the screen is shrunk to the design width and scaleX keeps the factor. On a phone
        // with no size attributes, size is 1080. A 1440x3200 portrait screen then gives scaleX
        // 1440/1080 = 1.333, height (int)(3200/1.333) = 2400 and width 1080.
        if (this.screenWidth != size && this.screenWidth > this.designWidth) {
            this.scaleX = ((float) this.screenWidth) / ((float) this.designHeight);
            this.screenHeight = (int) (((float) this.screenHeight) / this.scaleX);
            this.screenWidth = this.designWidth;
        }
    }

    private void parseSize(Element element, EngineWidgetRoot widgetRoot) {
        int size = EngineUtils.getIntAttribute(element, "screenWidth", 0);
        // On a fold screen with saveRealWidth, the layout width is capped at the detected screen
        // width.
        if (widgetRoot.mIsFoldScreen && widgetRoot.saveRealWidth) {
            int realWidth = MultiScreenDetector.getScreenWidth(widgetRoot.getContext(), 0);
            if (size > realWidth) {
                size = realWidth;
            }
        }
        this.resDensity = EngineUtils.getIntAttribute(element, "resDensity", 0);
        // A missing size or resDensity is derived from the design ratio. With neither given, the
        // design height and density are used. With only resDensity, size scales with it: 480 on a
        // phone gives 1080*480/240 = 2160. With only size, resDensity follows: 720 gives
        // 240*720/1080 = 160. Integer division drops any fraction.
        if (size == 0 && this.resDensity == 0) {
            size = this.designHeight;
            this.resDensity = this.designDensity;
        } else {
            int i = this.resDensity;
            if (i != 0) {
                if (size == 0) {
                    size = (this.designHeight * i) / this.designDensity;
                }
            } else {
                // On a fold screen whose detected width is above 2200, the design size becomes the
                // layout's own size, so resDensity comes out equal to designDensity.
                if (widgetRoot.mIsFoldScreen && MultiScreenDetector.getScreenWidth(widgetRoot.getContext(), 0) > 2200) {
                    this.designHeight = size;
                    this.designWidth = size;
                }
                this.resDensity = (this.designDensity * size) / this.designHeight;
            }
        }
        widgetRoot.getResourceManager().setResourceDensity(this.resDensity);
        // resolveRect needs the final size to decide whether the screen is shrunk to the design
        // width.
        resolveRect(widgetRoot, size);
        String scaleByDensityStr = element.getAttribute("scaleByDensity");
        if (!TextUtils.isEmpty(scaleByDensityStr)) {
            this.scaleByDensity = Boolean.parseBoolean(scaleByDensityStr);
        }
        // With scaleByDensity, pixels follow the device density: densityDpi 480 over resDensity
        // 240 gives 2. Otherwise they follow the width ratio, and targetDensity scales resDensity
        // by it: width 1080 over size 720 gives 1.5 and targetDensity round(160*1.5) = 240.
        // targetDensity is assigned only in the second branch.
        if (this.scaleByDensity) {
            this.densityScale = ((float) this.densityDpi) / ((float) this.resDensity);
        } else {
            this.densityScale = ((float) this.screenWidth) / ((float) size);
            this.targetDensity = Math.round(((float) this.resDensity) * this.densityScale);
        }
        widgetRoot.getResourceManager().setTargetDensity(this.targetDensity);
        // The layout's width and height attributes become pixels through densityScale, rounded; a
        // missing attribute gives 0.
        this.width = (float) Math.round(((float) EngineUtils.getIntAttribute(element, "width", 0)) * this.densityScale);
        this.height = (float) Math.round(((float) EngineUtils.getIntAttribute(element, "height", 0)) * this.densityScale);
        if (this.scaleX != 1.0f) {
            this.scaleMatrix = new Matrix();
            this.scaleMatrix.setScale(this.scaleX, this.scaleX);
        }
        this.scale = this.scaleX;
    }
}
