/*
 * Connects an Android View to a BaseRendererController. Drawing is handed to the controller's
 * root, layout writes the view size into the root's variables, and touch events are copied and
 * queued on the controller. A pause is tracked by mPaused plus two flags, mOnPause and mOnSleep,
 * that record whether onPause or onSleep caused it, so onWakeUp undoes only a sleep pause and
 * leaves a lifecycle pause in place. Screen on and off notices are serialized on the view's
 * monitor and routed into onResume and onPause. The constructor registers the view as a controller
 * listener, and cleanUp removes it.
 */
package com.vivo.effectengine.view;

import util.EffectEngineLog;
import util.EngineUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.effectengine.BaseRendererController;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.StateInvalidator;

@SuppressLint("ViewConstructor")
public class FuntouchKeyguardView extends View implements StateInvalidator {
    private static final String TAG = "FuntouchKeyguardView";

    private static final String VARIABLE_VIEW_WIDTH = "view_width";
    private static final String VARIABLE_VIEW_HEIGHT = "view_height";
    /**
     * Set by onScreenTurnedOn and cleared by onScreenTurnedOff, so repeated screen-on notices call
     * onResume only once per screen-off.
     */
    public boolean mScreenOnAlready = false;

    /**
     * While true, onTouchEvent consumes events without forwarding them. It is set on screen-off
     * and cleared by the next ACTION_DOWN, ACTION_UP or ACTION_CANCEL.
     */
    public boolean mIgnoreFollowedTouchEvent = false;
    /**
     * Starts true, so postInvalidate does nothing until onResume or onWakeUp clears it.
     * getCurrentState reports the inverse.
     */
    public boolean mPaused = true;
    protected BaseRendererController mController;
    /**
     * Last value sent to the parent's requestDisallowInterceptTouchEvent, so the parent is asked
     * again only when the root's answer changes.
     */
    private boolean mNeedDisallowInterceptTouchEvent;
    /**
     * True when the current pause came from onPause; onWakeUp copies it back into mPaused.
     */
    private boolean mOnPause = false;
    /**
     * True only while a pause started by onSleep is pending, which is the one case onWakeUp
     * restarts.
     */
    private boolean mOnSleep = false;

    private EngineWidgetRoot mRoot;

    public FuntouchKeyguardView(Context context, BaseRendererController controller, EngineWidgetRoot root) {
        super(context);
        mController = controller;
        mRoot = root;
        // Only non-widget roots take focus, including in touch mode.
        if (!root.isWidget()) {
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        if (mController != null) {
            mController.addListener(this);
        }
    }

    /**
     * 清理引擎及事件监听
     */
    @SuppressLint("ClickableViewAccessibility")
    public boolean cleanUp() {
        setOnTouchListener(null);
        boolean stop = mController.removeListenerAndStop(this);
        if (stop) {
            mController.tryResumeRender();
        }
        return stop;
    }

    @Override
    public boolean getCurrentState() {
        return !mPaused;
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return mController.getRoot().getSuggestedMinimumHeight();
    }

    @Override
    public int getSuggestedMinimumWidth() {
        return mController.getRoot().getSuggestedMinimumWidth();
    }

    /**
     * Runs the same pause sequence as onPause but leaves mOnPause and mOnSleep unchanged, so only
     * onResume restarts after it.
     */
    public void hiboardQuit() {
        if(!mPaused){
            mPaused = true;
            mController.pause();
            mController.pauseThreadsafely();
            mController.getRoot().command("pause");
        }
        EffectEngineLog.logError(TAG, "hiboardQuit " + mPaused);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Render failures, including OutOfMemoryError, are logged and swallowed, so that frame
            // is skipped instead of crashing the view.
            mController.getRoot().doRender(canvas);
        } catch (Exception| OutOfMemoryError e) {
            EffectEngineLog.logError(TAG,e.toString());
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        EngineWidgetRoot root = mController.getRoot();
        // Pixels are divided by scale times matrix scale to get engine units. For example, 1080 px
        // with scale 2 and matrix scale 1.5 gives view_width 360.
        EngineUtils.setNumberValue(VARIABLE_VIEW_WIDTH, root.getVariables(),
            (double) (right - left) / (root.getScale() * root.getMatrixScale()));
        EngineUtils.setNumberValue(VARIABLE_VIEW_HEIGHT, root.getVariables(),
            (double) (bottom - top) / (root.getScale() * root.getMatrixScale()));
    }

    public void onPause() {
        EffectEngineLog.logInfo(TAG, "onPause " + mPaused);
        if (!mPaused) {
            mPaused = true;
            mOnPause = true;
            mController.pause();
            mController.pauseThreadsafely();
            mController.getRoot().command("pause");
        } else if (mOnSleep) {
            // Already paused by onSleep; hand the pause over so onWakeUp does not restart.
            mOnSleep = false;
            mOnPause = true;
            mController.getRoot().command("pause");
        }
    }

    public void onResume() {
        EffectEngineLog.logInfo(TAG, "onResume " + mPaused);
        // Acts only when paused. It clears mOnPause but not mOnSleep, so a later onWakeUp still
        // runs and copies mOnPause, now false, back into mPaused.
        if (mPaused) {
            mPaused = false;
            mOnPause = false;
            mController.startRenderer();
            mController.resumeThread();
            // Must come after mPaused is cleared, because the overridden postInvalidate drops
            // requests while paused.
            postInvalidate();
            mController.getRoot().command("resume");
        }
    }

    /**
     * 通知引擎 screen turned off
     */
    public void onScreenTurnedOff() {
        // Locks the same monitor as onScreenTurnedOn, so off and on transitions cannot interleave.
        synchronized (FuntouchKeyguardView.this) {
            mRoot.notifyScreenTurnedOffForExtendView();
            mScreenOnAlready = false;
            mController.getRoot().endOther();
            onPause();
            // Set after pausing, so touches still arriving from the gesture in progress are
            // dropped until a new gesture begins.
            mIgnoreFollowedTouchEvent = true;
        }
    }

    /**
     * 通知引擎 screen turned on
     */
    public void onScreenTurnedOn() {
        synchronized (FuntouchKeyguardView.this) {
            if (!mScreenOnAlready) {
                mScreenOnAlready = true;
                onResume();
            }
        }
    }

    public void onSleep() {
        EffectEngineLog.logInfo(TAG, "onPause " + mOnPause + ", mPaused " + mPaused);
        // Unlike onPause, this sends no "pause" command to the root. It sets mOnSleep so that
        // onWakeUp may restart.
        if (!mPaused) {
            mPaused = true;
            mOnSleep = true;
            mController.pause();
            mController.pauseThreadsafely();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (mController.getRoot() == null) {
            return false;
        }

        // A non-zero action index means a secondary pointer went down or up. Such events are
        // rejected unless the root is in edit mode.
        if (event.getActionIndex() > 0 && !mRoot.mIsEditMode) {
            EffectEngineLog.logDebug(TAG, "onTouchEvent point index > 1, ignore");
            return false;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            mIgnoreFollowedTouchEvent = false;
        }
        if (mIgnoreFollowedTouchEvent) {
            EffectEngineLog.logError(TAG, "onTouchEvent, ignore action " + action);
        } else {
            boolean isDisallow = mController.getRoot().needDisallowInterceptTouchEvent();
            if (mNeedDisallowInterceptTouchEvent != isDisallow) {
                getParent().requestDisallowInterceptTouchEvent(isDisallow);
                mNeedDisallowInterceptTouchEvent = isDisallow;
            }

            // A copy is queued because the original event is only valid for the duration of this
            // call.
            MotionEvent touchEvent = MotionEvent.obtain(event);
            mController.enqueueTouch(touchEvent);
        }
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIgnoreFollowedTouchEvent = false;
        }
        // Consumes every event that gets past the earlier checks, even ignored ones, so the rest
        // of the gesture keeps coming to this view.
        return true;
    }

    public void onWakeUp() {
        EffectEngineLog.logInfo(TAG, "onPause " + mOnPause + ", mPaused " + mPaused);
        if (mOnSleep) {
            // If onPause had run during sleep it would have cleared mOnSleep, so reaching this
            // branch means the view was only asleep, and mPaused takes the recorded onPause state.
            mPaused = mOnPause;
            mOnSleep = false;
            mController.startRenderer();
            mController.resumeThread();
            postInvalidate();
        }
    }

    @Override
    public void postInvalidate() {
        // Invalidation is dropped while hidden or paused; reRenderOnce calls super directly to
        // force a single frame anyway.
        if ((getVisibility() == VISIBLE) && !mPaused) {
            super.postInvalidate();
        }
    }

    public void reRenderOnce() {
        super.postInvalidate();
        EffectEngineLog.logInfo(TAG, "reRenderOnce");
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Hiding also pauses, but making the view visible does not resume it; show handles that.
        if (visibility == INVISIBLE || visibility == GONE) {
            onPause();
        }
    }

    public void show(boolean isActivityOnResume) {
        setVisibility(VISIBLE);
        // Resumes only when the hosting activity is resumed; otherwise the view becomes visible
        // but stays paused.
        if (isActivityOnResume) {
            onResume();
        }
    }


    public void updateWhenReset() {
        mController.resetRender();
    }
}
