/*
 * Coordinates one EngineWidgetRoot with a render thread, a FramerateManager and a set of
 * StateInvalidator listeners. Input comes from other threads through enqueueTouch and enqueueKey,
 * which queue events under this object's lock and wake the render thread. dispatchTouch and
 * dispatchKey then hand one event at a time to the root. Resume, pause, tick, reset and input
 * calls into the root are each made while holding the root's monitor, so they never overlap. Sleep
 * times come from the scheduler, with a 33 ms floor for widget roots; subclasses supply the thread
 * and onRender.
 */
package com.vivo.effectengine;

import util.EffectEngineLog;
import util.EngineCallbacks;

import widget.command.VibrationHelper;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseRendererController implements FramerateTokenList.FramerateListener {
    /**
     * Created on the first enqueueKey; holds at most one key code.
     */
    private ConcurrentLinkedQueue<Integer> keyEvents;
    /**
     * Created on the first enqueueTouch; holds at most five events.
     */
    private ConcurrentLinkedQueue<MotionEvent> touchEvents;
    private final FramerateManager scheduler;
    /**
     * Starts true so the first startRenderer resumes the root; pause sets it again.
     */
    private boolean resumeNeeded = true;
    /**
     * Position of the last queued touch, compared against move events; -1 until the first event.
     */
    private float lastX = -1.0f;
    private float lastY = -1.0f;
    /**
     * Set by markDirty; cleared by tick, startRenderer and pause.
     */
    private boolean renderRequested = false;
    /**
     * Makes the sleep-time messages log only up to the first computeSleepTime call.
     */
    private boolean sleepTimeLogged = false;
    public final EngineWidgetRoot root;
    private ArrayList<StateInvalidator> listeners = new ArrayList<>();
    /**
     * Posted to the root's handler by requestFrame, so listeners are invalidated on that handler's
     * thread.
     */
    private Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            BaseRendererController.this.invalidateListeners();
        }
    };

    public boolean isRenderRequested() {
        return this.renderRequested;
    }

    public abstract RenderThread getRenderThread();

    public abstract void onRender();

    public BaseRendererController(FramerateManager scheduler, EngineWidgetRoot root) {
        this.scheduler = scheduler;
        this.root = root;
    }

    /**
     * Does nothing unless a resume is pending. The root resumes under its lock, and the thread is
     * resumed after the lock is released.
     */
    public void startRenderer() {
        if (this.resumeNeeded) {
            synchronized (this.root) {
                this.renderRequested = false;
                this.root.onResume();
                this.resumeNeeded = false;
            }
            if (getRenderThread() != null) {
                getRenderThread().resumeSelf();
            }
        }
    }

    public boolean isResumeNeeded() {
        return this.resumeNeeded;
    }

    /**
     * Pauses only when no listener reports an active state; otherwise the call is ignored.
     */
    public void pause() {
        if (allListenersIdle()) {
            this.resumeNeeded = true;
            synchronized (this.root) {
                this.renderRequested = false;
                this.root.onPause();
            }
        }
    }

    public void tick(long tickCount) {
        synchronized (this.root) {
            this.renderRequested = false;
            EngineWidgetRoot engineWidgetRoot = this.root;
            if (engineWidgetRoot != null) {
                engineWidgetRoot.tick(tickCount);
            }
        }
    }

    public void startThread() {
        if (getRenderThread() != null) {
            getRenderThread().attach(this);
        }
    }

    public void resetRender() {
        synchronized (this.root) {
            this.root.updateWhenReset();
        }
    }

    public void markDirty() {
        this.renderRequested = true;
        if (getRenderThread() != null) {
            getRenderThread().wake();
        }
    }

    public void pauseThreadsafely() {
        EffectEngineLog.logInfo("BaseRendererController", "pauseThreadsafely");
        if (getRenderThread() != null) {
            getRenderThread().pauseSelfSafely();
        }
    }

    /**
     * Duplicates, judged by equals through contains, are not added.
     */
    public void addListener(StateInvalidator listener) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Calls onRenderThreadStoped only when the list is empty afterwards, so removing one of two
     * listeners returns false and leaves the root running.
     */
    public boolean removeListenerAndStop(StateInvalidator listener) {
        if (!removeListener(listener)) {
            return false;
        }
        this.root.onRenderThreadStoped();
        return true;
    }

    /**
     * Returns whether the list is now empty, not whether the listener was present; removing an
     * unknown listener from an empty list returns true.
     */
    public boolean removeListener(StateInvalidator listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
            return this.listeners.isEmpty();
        }
    }

    /**
     * An empty list counts as idle.
     */
    public boolean allListenersIdle() {
        synchronized (this.listeners) {
            Iterator<StateInvalidator> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                StateInvalidator sl = iterator.next();
                if (sl.getCurrentState()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * postInvalidate runs for each listener while the list lock is held.
     */
    public void invalidateListeners() {
        synchronized (this.listeners) {
            Iterator<StateInvalidator> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                StateInvalidator sl = iterator.next();
                sl.postInvalidate();
            }
        }
    }

    /**
     * Only forwards to scheduler.markRun; the render thread is not touched here.
     */
    public void stopRender() {
        FramerateManager framerateManager = this.scheduler;
        if (framerateManager != null) {
            framerateManager.markRun();
        }
    }

    /**
     * Delivers at most one key per call. Errors from the root are logged and passed to
     * EngineCallbacks.reportError instead of propagating.
     */
    public void dispatchKey() {
        synchronized (this.root) {
            try {
                if (this.root != null && hasPendingKey()) {
                    this.root.onKeyDown(pollKeyEvent());
                }
            } catch (Exception e) {
                String str = e.toString();
                EffectEngineLog.logError("BaseRendererController", "ocurrs error when onKeyDown :" + str);
                EngineCallbacks.reportError(str);
            }
        }
    }

    /**
     * Works like dispatchKey for one touch event, and also logs the throwable.
     */
    public void dispatchTouch() {
        synchronized (this.root) {
            try {
                if (this.root != null && hasPendingTouch()) {
                    this.root.onTouch(pollTouchEvent());
                }
            } catch (Exception e) {
                String str = e.toString();
                EffectEngineLog.logErrorWithThrowable("BaseRendererController", "ocurrs error when onTouch :" + str, e);
                EngineCallbacks.reportError(str);
            }
        }
    }

    public EngineWidgetRoot getRoot() {
        return this.root;
    }

    public boolean hasPendingTouch() {
        boolean pending;
        synchronized (this) {
            synchronized (this) {
                pending = this.touchEvents != null && this.touchEvents.size() > 0;
            }
        }
        return pending;
    }

    private synchronized MotionEvent pollTouchEvent() {
        MotionEvent motionEvent;
        motionEvent = null;
        if (this.touchEvents != null) {
            motionEvent = this.touchEvents.poll();
        }
        return motionEvent;
    }

    public synchronized void enqueueTouch(MotionEvent event) {
        if (this.touchEvents == null) {
            this.touchEvents = new ConcurrentLinkedQueue<>();
        }
        // Skip move events that did not change position.
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE || event.getX() != this.lastX || event.getY() != this.lastY) {
            this.touchEvents.add(event);
            this.lastX = event.getX();
            this.lastY = event.getY();
        }
        // This check runs on every call, so a sixth queued event drops and recycles the oldest,
        // keeping the five newest.
        if (this.touchEvents.size() > 5) {
            MotionEvent e = this.touchEvents.poll();
            e.recycle();
        }
        if (getRenderThread() != null) {
            getRenderThread().wake();
        }
    }

    public synchronized void enqueueKey(int keyEvent) {
        if (this.keyEvents == null) {
            this.keyEvents = new ConcurrentLinkedQueue<>();
        }
        // Only keys that VibrationHelper.isGamePadKey accepts are queued; other keys still wake
        // the thread below.
        if (VibrationHelper.isGamePadKey(keyEvent)) {
            this.keyEvents.add(Integer.valueOf(keyEvent));
        }
        // With a single slot, a new key pushes out an unhandled older one, so only the latest key
        // is dispatched.
        if (this.keyEvents.size() > 1) {
            this.keyEvents.poll();
        }
        if (getRenderThread() != null) {
            getRenderThread().wake();
        }
    }

    public boolean hasPendingKey() {
        boolean pending;
        synchronized (this) {
            synchronized (this) {
                pending = this.keyEvents != null && this.keyEvents.size() > 0;
            }
        }
        return pending;
    }

    private synchronized int pollKeyEvent() {
        Integer num;
        num = null;
        if (this.keyEvents != null) {
            num = this.keyEvents.poll();
        }
        return num;
    }

    /**
     * For widget roots the delay is raised to at least 33 ms: a next delay of 16 becomes 33, while
     * one of 50 stays 50.
     */
    private long calculateMinSleepTime() {
        long renderMinSleepTime = this.scheduler.getNextDelay();
        if (this.root.isWidget()) {
            if (!this.sleepTimeLogged) {
                EffectEngineLog.logInfo("BaseRendererController", "calculateRenderMinSleepTime is " + renderMinSleepTime + ",   widgetLimitSleepTime is 33");
            }
            return Math.max(33L, renderMinSleepTime);
        }
        return renderMinSleepTime;
    }

    /**
     * Returns the larger of the minimum delay and the scheduler's idle interval, for example
     * max(33, 100) = 100. Without a scheduler it returns Long.MAX_VALUE.
     */
    public long computeSleepTime() {
        if (this.scheduler == null) {
            return Long.MAX_VALUE;
        }
        long minSleepTime = calculateMinSleepTime();
        long sleepTime = Math.max(minSleepTime, this.scheduler.getIdleInterval(this.root.isWidget()));
        if (!this.sleepTimeLogged) {
            this.sleepTimeLogged = true;
            EffectEngineLog.logInfo("BaseRendererController", "calculateControlSleepTime is " + sleepTime);
        }
        return sleepTime;
    }

    public long getSchedulerSleepTime() {
        if (this.scheduler == null) {
            return Long.MAX_VALUE;
        }
        return this.scheduler.updateCurrentTime();
    }

    @Override
    public void onFramerateChanged(float oldFramerate, float newFramerate) {
        // Only a change to a rate above 0 forces a redraw.
        if (newFramerate > 0.0f) {
            markDirty();
        }
    }

    /**
     * Removing before posting keeps at most one frameTick waiting in the handler, so a burst of
     * calls leads to one invalidation pass.
     */
    public void requestFrame() {
        this.root.getHandler().removeCallbacks(this.frameTick);
        this.root.getHandler().post(this.frameTick);
    }

    public boolean isSchedulerPaused() {
        FramerateManager framerateManager = this.scheduler;
        if (framerateManager == null) {
            return false;
        }
        return framerateManager.hasDroppedToLowFramerate();
    }

    /**
     * onRender runs only when the thread's detach returns true for this controller.
     */
    public void tryResumeRender() {
        if (getRenderThread() != null && getRenderThread().detach(this)) {
            onRender();
        }
    }

    public void resumeThread() {
        EffectEngineLog.logDebug("BaseRendererController", "resumeThread");
        if (getRenderThread() != null) {
            getRenderThread().resumeSelf();
        }
    }

    public boolean isSchedulerRunning() {
        FramerateManager framerateManager = this.scheduler;
        if (framerateManager == null) {
            return false;
        }
        return framerateManager.shouldRender();
    }

    public void wakeRenderThread() {
        if (getRenderThread() != null) {
            getRenderThread().wake();
        }
    }
}
