/*
 * Adapts the particle scatter view to a widget host. It holds a run state on the root for as long
 * as an animation runs and routes pause, resume, sleep and wake-up to the value animator. When
 * hiboardQuit is called while the root is a widget, it ends the animation and re-renders once.
 */
package com.vivo.effectengine.view.particle;

import util.EffectEngineLog;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.widgets.WidgetException;

import org.w3c.dom.Element;

/**
 * 图标打散控件
 */
public class WidgetParticleScatterView extends ParticleScatterView {
    public static final String TAG = "WidgetParticleScatterView";

    public WidgetParticleScatterView(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
    }

    @Override
    public void onWidgetAnimationStart() {
        super.onWidgetAnimationStart();
        // Acquired with TAG as the key. The release in onWidgetAnimationEnd uses the same key, so
        // the two calls must stay paired.
        mRoot.acquireRunState(TAG);
    }

    @Override
    public void onWidgetAnimationEnd() {
        super.onWidgetAnimationEnd();
        mRoot.releaseRunState(TAG);

        // Resets the inherited clickTime to 0 once the animation has ended.
        clickTime = 0;
    }

    @Override
    public void pause() {
        mValueAnimator.pause();
    }

    @Override
    public void resume() {
        mValueAnimator.resume();
    }

    @Override
    public void onSleep() {
        super.onSleep();
        mValueAnimator.pause();
    }

    @Override
    public void onWakeUp() {
        super.onWakeUp();
        mValueAnimator.resume();
    }

    @Override
    public void hiboardQuit() {
        if (mRoot.isWidget()) {
            // end() jumps the animator to its final value, and the single re-render below then
            // draws that end frame.
            mValueAnimator.end();
            EffectEngineLog.logInfo(TAG, "WidgetParticleScatterView hiboardQuit");
            mRoot.getBasekeyguardView().reRenderOnce();
        }

    }
}
