/*
 * A single render loop thread shared by the attached controllers. It starts paused; resumeSelf
 * releases it. Each pass takes the smallest sleep time from the controllers and runs a frame on
 * those that are scheduled or have pending render, touch or key work, then waits. pauseLock parks
 * the loop while it is paused. wakeLock cuts a frame wait short, and wakeFlag records a wake so a
 * wait that has not yet begun returns at once. Detaching the last controller stops the thread, and
 * the loop clears GlobalRenderController.staleThread as it exits.
 */
package com.vivo.effectengine;

import java.util.ArrayList;
import java.util.Iterator;
import util.EffectEngineLog;

public class GlobalRenderThread extends RenderThread {
    /**
     * Raw list of BaseRendererController guarded by its own monitor.
     */
    private final ArrayList controllers;
    private boolean paused;
    private final Object pauseLock;
    private boolean stopped;
    /**
     * Starts true, so the first waitFrame returns without waiting.
     */
    private boolean wakeFlag;
    private final Object wakeLock;

    public GlobalRenderThread(String name) {
        super(name);
        controllers = new ArrayList();
        wakeFlag = true;
        paused = true;
        wakeLock = new Object();
        pauseLock = new Object();
    }

    /**
     * A controller already in the list is ignored.
     */
    @Override
    public void attach(BaseRendererController controller) {
        synchronized (controllers) {
            if (!controllers.contains(controller)) {
                controllers.add(controller);
                EffectEngineLog.logDebug("RenderThread",
                        "addController " + controller);
            }
        }
    }

    /**
     * Skipped when a wake is already pending. Otherwise it sets the flag under wakeLock and
     * notifies one waiting frame.
     */
    @Override
    public void wake() {
        if (!wakeFlag) {
            synchronized (wakeLock) {
                wakeFlag = true;
                wakeLock.notify();
            }
        }
    }

    /**
     * Pauses only when every attached controller reports isResumeNeeded true; an empty list also
     * pauses. Any exception during the scan is treated as all paused. wake() runs before paused is
     * set, so a frame wait in progress ends and the loop reaches its pause check.
     */
    @Override
    public void pauseSelfSafely() {
        EffectEngineLog.logInfo("RenderThread",
                "pauseSelfSafely " + paused);
        if (!paused) {
            boolean allControllerPaused = true;
            try {
                synchronized (controllers) {
                    Iterator it = controllers.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        BaseRendererController controller = (BaseRendererController) it.next();
                        if (!controller.isResumeNeeded()) {
                            EffectEngineLog.logInfo("RenderThread",
                                    "pauseSelfSafely " + controller.getClass().getSimpleName());
                            allControllerPaused = false;
                        }
                    }
                }
            } catch (Exception e) {
                EffectEngineLog.logInfo("RenderThread",
                        "pauseSelfSafely exception e: " + e.getMessage());
                allControllerPaused = true;
            }
            if (allControllerPaused) {
                wake();
                paused = true;
                EffectEngineLog.logInfo("RenderThread",
                        "pauseSelfSafely after allControllerPaused.");
            }
        }
    }

    /**
     * Returns true only when this removal emptied the list and the thread was told to stop.
     */
    @Override
    public boolean detach(BaseRendererController controller) {
        synchronized (controllers) {
            controllers.remove(controller);
            EffectEngineLog.logDebug("RenderThread",
                    "removeController " + controller);
            if (controllers.isEmpty()) {
                stopSelf();
                return true;
            }
        }
        return false;
    }

    /**
     * Wakes any frame wait first, then clears paused and notifies pauseLock so a loop parked there
     * continues.
     */
    @Override
    public void resumeSelf() {
        if (paused) {
            wake();
            paused = false;
            synchronized (pauseLock) {
                pauseLock.notify();
            }
        }
    }

    /**
     * The flag is checked again inside the lock because wake() may set it between the first test
     * and taking the lock. A wait of 0 or less returns at once, and clearing the flag at the end
     * lets the next call wait again.
     */
    public void waitFrame(long millis) {
        if (!wakeFlag && millis > 0) {
            synchronized (wakeLock) {
                try {
                    if (wakeFlag) {
                        return;
                    }
                    wakeLock.wait(millis);
                } catch (InterruptedException e) {
                    EffectEngineLog.logError("RenderThread", e.toString());
                }
            }
        }
        wakeFlag = false;
    }

    /**
     * Records this thread as stale, sets stopped, then unpauses. A loop parked on pauseLock wakes,
     * sees stopped and exits.
     */
    public void stopSelf() {
        EffectEngineLog.logDebug("RenderThread", "stopSelf");
        GlobalRenderController.staleThread = this;
        stopped = true;
        wake();
        resumeSelf();
    }

    /**
     * Setting paused sends the next pass into the pause block, where stopped makes it exit.
     * notifyAll on both monitors releases any wait in progress.
     */
    public void stopSelfForce() {
        EffectEngineLog.logDebug("RenderThread", "stopSelfForce");
        stopped = true;
        paused = true;
        synchronized (wakeLock) {
            wakeLock.notifyAll();
        }
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /**
     * Each pass, a paused loop either exits when stopped or waits on pauseLock; both exit points
     * clear staleThread. An InterruptedException is only logged, and the loop goes on.
     */
    @Override
    public void run() {
        while (true) {
            synchronized (pauseLock) {
                if (paused) {
                    try {
                        if (stopped) {
                            EffectEngineLog.logDebug("RenderThread",
                                    "mStoped " + stopped);
                            GlobalRenderController.staleThread = null;
                            break;
                        }
                        pauseLock.wait();
                        if (stopped) {
                            EffectEngineLog.logDebug("RenderThread",
                                    "mStoped " + stopped);
                            GlobalRenderController.staleThread = null;
                            break;
                        }
                    } catch (InterruptedException e) {
                        EffectEngineLog.logError("RenderThread", e.toString());
                    }
                }
            }
            // With no controllers, the loop sets paused so the next pass parks on pauseLock.
            if (controllers.size() <= 0) {
                paused = true;
            } else if (!paused) {
                // Ends up holding the smallest value among the controllers in the list.
                long minSleepTime = Long.MAX_VALUE;
                synchronized (controllers) {
                    for (BaseRendererController controller : (ArrayList<BaseRendererController>) controllers) {
                        long oldSleepTime;
                        boolean schedulerPaused;
                        // The stored sleep time is read before computeSleepTime is called, and
                        // that earlier value is what tick receives.
                        oldSleepTime = controller.getSchedulerSleepTime();
                        minSleepTime = Math.min(minSleepTime, controller.computeSleepTime());
                        schedulerPaused = controller.isSchedulerPaused();
                        boolean running = controller.isSchedulerRunning();
                        // The frame runs in a fixed order: dispatch touch and key input, mark
                        // dirty, tick, stop render, then request a frame.
                        if (schedulerPaused || running || controller.isRenderRequested()
                                || controller.hasPendingTouch() || controller.hasPendingKey()) {
                            controller.dispatchTouch();
                            controller.dispatchKey();
                            controller.markDirty();
                            controller.tick(oldSleepTime);
                            controller.stopRender();
                            controller.requestFrame();
                        }
                    }
                }
                // Another thread may pause the loop during the pass; skipping the wait lets it
                // reach the pause check at once.
                if (!paused) {
                    waitFrame(minSleepTime);
                }
            }
        }
    }
}
