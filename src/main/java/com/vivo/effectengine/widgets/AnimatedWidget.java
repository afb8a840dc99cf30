/*
 * Links the widget tree to the animation layer. The constructor builds an animation.AnimatedWidget
 * from the same element. Each lifecycle call runs the BaseWidget step first and then forwards to
 * mAni, and each geometry, alpha and rotation getter reads mAni's current value.
 */
package com.vivo.effectengine.widgets;

import com.vivo.effectengine.EngineWidgetRoot;

import util.EffectEngineLog;

import org.w3c.dom.Element;

/**
 * A widget with a position, size, alpha, rotation and source, any of which its keyframe
 * animations may drive. The values and animations live in mAni.
 */
public abstract class AnimatedWidget extends BaseWidget {
    protected animation.AnimatedWidget mAni;

    public AnimatedWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        // The base constructor skips attributes when the element is null, but this class refuses
        // it: it logs, then throws, so no widget is built.
        if (element == null) {
            EffectEngineLog.logError("AnimatedWidget", "null element");
            throw new WidgetException("null element");
        }
        mAni = new animation.AnimatedWidget(element, root);
    }

    @Override
    public void tick(long time) {
        super.tick(time);
        mAni.tick(time);
    }

    @Override
    public void init() {
        super.init();
        mAni.init();
    }

    @Override
    public void pause() {
        super.pause();
        mAni.pause();
    }

    @Override
    public void resume() {
        super.resume();
        mAni.resume();
    }

    @Override
    public void reset(long time) {
        super.reset(time);
        mAni.reset(time);
    }

    @Override
    public boolean hasAnimationRunning() {
        // A hidden widget reports no running animation, even while mAni is still running.
        return isVisible() && mAni.isRunning();
    }

    @Override
    public float getX() {
        return mAni.getX();
    }

    @Override
    public float getY() {
        return mAni.getY();
    }

    /**
     * The width the theme gives (w or a Size animation), negative when it gives none.
     */
    @Override
    public float getWidth() {
        return mAni.getAnimatedWidth();
    }

    @Override
    public float getHeight() {
        return mAni.getAnimatedHeight();
    }

    @Override
    public float getMaxWidth() {
        return mAni.getMaxWidth();
    }

    @Override
    public float getMaxHeight() {
        return mAni.getMaxHeight();
    }

    @Override
    public int getAlpha() {
        return mAni.getAlpha();
    }

    @Override
    public float getRotation() {
        return mAni.getRotation();
    }

    /**
     * This is relative to the left edge, and BaseWidget.render adds getLeft to it before rotating.
     */
    @Override
    public float getPivotX() {
        return mAni.getPivotX();
    }

    @Override
    public float getPivotY() {
        return mAni.getPivotY();
    }
}
