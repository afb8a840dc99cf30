/*
 * Holds one parallax layer read from an XML element. The constructor parses the src, x, y, w and h
 * attributes into a source name and expressions, then loads the bitmap. If the view's renderer
 * already exists and an index has been set, the bitmap is also pushed into that renderer's slot.
 * The position and scale getters re-evaluate the expressions against the widget root's current
 * variables on every call, turning pixel layout into fractions of the screen.
 */
package com.vivo.effectengine.keyguard.parallax;

import util.EffectEngineLog;

import android.graphics.Bitmap;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import org.w3c.dom.Element;

public class LayerInfo {
    public static final String TAG = "LayerInfo";
    /**
     * 图层对应的位图对象
     */
    public Bitmap mBitmap;

    /**
     * 图层ID
     */
    public int mIndex = -1;

    /**
     * 图层类型
     */
    public int mViewType;

    /**
     * 图层资源文件名称
     */
    private String mSrc;

    /**
     * 图层横坐标
     */
    private Expression mX;

    /**
     * 图层纵坐标
     */
    private Expression mY;

    /**
     * 显示宽度
     */
    private Expression mW;

    /**
     * 显示高度
     */
    private Expression mH;

    /**
     * 显示窗口
     */
    private ParallaxViewInterface mParallaxView;

    private EngineWidgetRoot mEngineWidgetRoot;

    public LayerInfo(ParallaxViewInterface parallaxView, Element layerElement, EngineWidgetRoot engineWidgetRoot) {
        mEngineWidgetRoot = engineWidgetRoot;
        mParallaxView = parallaxView;
        mViewType = 1;

        // Parsing has to run first because loadTexture reads mSrc.
        parseElement(layerElement);
        loadTexture();
    }

    /**
     * 启动图层绘制资源加载
     */
    private void loadTexture() {
        try {
            Bitmap bitmap = mEngineWidgetRoot.getResourceManager().getSourcesBitmap(mSrc);
            mBitmap = bitmap;
            // mIndex stays -1 unless a caller sets it, so a layer built before its index is known
            // only keeps the bitmap in mBitmap. The cast expects the view to be a
            // ParallaxTextureView, and any exception raised here is caught and logged below.
            if (((ParallaxTextureView) mParallaxView).mRender != null && mIndex != -1) {
                ((ParallaxTextureView) mParallaxView).mRender.updateTexture(bitmap, mIndex);
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "loadTexture ERR: " + e);
        }
    }

    /**
     * 获取图层的绘制中心点横坐标相对于屏幕中心点的偏移比例值
     */
    public float getPosX() {
        // Takes the offset of the layer's left edge from the left edge a centred layer of the same
        // width would have, then divides by half the screen width. Example: screen 1080, w 540 and
        // x 270 give (270 - 270) / 540 = 0, meaning centred, while x 0 gives -270 / 540 = -0.5.
        return (float) ((mX.evaluate(mEngineWidgetRoot.getVariables())
                - (mEngineWidgetRoot.getScreenWidth()
                - mW.evaluate(mEngineWidgetRoot.getVariables())) / 2.0) / (mEngineWidgetRoot.getScreenWidth() / 2));
    }

    /**
     * 获取图层的绘制中心点纵坐标相对于屏幕中心点的偏移比例值
     */
    public float getPosY() {
        // Same as getPosX on the vertical axis, but negated because screen y grows downwards while
        // this result grows upwards. A layer as tall as the screen placed at y 0 gives 0.
        return (float) -(mY.evaluate(mEngineWidgetRoot.getVariables())
                - (mEngineWidgetRoot.getScreenHeight()
                - mH.evaluate(mEngineWidgetRoot.getVariables())) / 2.0) / (mEngineWidgetRoot.getScreenHeight() / 2);
    }

    /**
     * 获取图层的横向缩放比例值
     */
    public float getScaleX() {
        // Layer width as a fraction of screen width, e.g. w 540 on a 1080 screen gives 0.5.
        return (float) (mW.evaluate(mEngineWidgetRoot.getVariables()) / mEngineWidgetRoot.getScreenWidth());
    }

    /**
     * 获取图层的纵向缩放比例值
     */
    public float getScaleY() {
        return (float) (mH.evaluate(mEngineWidgetRoot.getVariables()) / mEngineWidgetRoot.getScreenHeight());
    }

    /**
     * 图层属性解析
     */
    public boolean parseElement(Element layerElement) {
        // Any exception while reading or building the expressions is logged and reported as false.
        // Fields assigned before the failure keep their new values.
        try {
            mSrc = layerElement.getAttribute("src");
            mX = Expression.build(layerElement.getAttribute("x"), mEngineWidgetRoot);
            mY = Expression.build(layerElement.getAttribute("y"), mEngineWidgetRoot);
            mW = Expression.build(layerElement.getAttribute("w"), mEngineWidgetRoot);
            mH = Expression.build(layerElement.getAttribute("h"), mEngineWidgetRoot);
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "parseElement error: " + e);
            return false;
        }
        return true;
    }
}
