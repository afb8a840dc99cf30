/*
 * Extends the mesh image so the engine root holds the run state "WidgetMeshImageWidget" while its
 * inherited animators run. startAnim acquires the state. A listener on each animator counts starts
 * and ends, and the last end releases the state. The quit, pause and resume hooks pass the call to
 * the parent and then end, pause or resume each running animator.
 */
package com.vivo.effectengine.widgets.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.widgets.WidgetException;

import org.w3c.dom.Element;

public class AnimatedMeshImageWidget extends MeshImage {
    /**
     * Number of inherited animators that have started and not yet ended; only the listeners below
     * change it.
     */
    private int activeAnimations;

    public AnimatedMeshImageWidget(final Element element, final EngineWidgetRoot root) throws WidgetException {
        super(element, root);

        for (Animator animator : animators) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // When the count reaches zero after an end, no animator is left running, so
                    // the state acquired in startAnim is released.
                    activeAnimations--;
                    if (activeAnimations == 0) {
                        mRoot.releaseRunState("WidgetMeshImageWidget");
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    activeAnimations++;
                }
            });
        }
    }

    @Override
    public void hiboardQuit() {
        super.hiboardQuit();
        for (ValueAnimator anim : animators) {
            if (anim != null && anim.isRunning()) {
                // end() moves each running animator to its final value and fires onAnimationEnd,
                // so the count drops to zero and the run state is released.
                anim.end();
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        for (ValueAnimator anim : animators) {
            if (anim != null && anim.isRunning()) {
                anim.pause();
            }
        }
    }

    @Override
    public void resume() {
        // The inherited elapsed time is cleared before the parent resumes.
        elapsedTime = 0;
        super.resume();
        for (ValueAnimator anim : animators) {
            if (anim != null && anim.isRunning()) {
                anim.resume();
            }
        }
    }

    @Override
    public void startAnim() {
        elapsedTime = 0;
        super.startAnim();
        // The state is acquired after the parent starts the animation and is balanced by the
        // release in the listener above.
        mRoot.acquireRunState("WidgetMeshImageWidget");
    }
}
