/*
 * Runs a render loop over its attached controllers on one thread. Each pass blocks on pauseLock
 * while paused, then drives every controller through touch, key, tick and frame steps. It then
 * waits on wakeLock for the last controller's computed sleep time, or until wake is called.
 * resumeSelf and pauseSelfSafely switch the paused flag, and removing the last controller shuts
 * the loop down. The thread starts paused, so nothing renders until resumeSelf.
 */
package com.vivo.effectengine;

import java.util.ArrayList;
import java.util.Iterator;
import util.EffectEngineLog;

public class WidgetRenderThread extends RenderThread {
    /**
     * Guarded by its own monitor in attach, detach and the render pass.
     */
    private final ArrayList controllers = new ArrayList();
    private boolean exiting;
    private boolean paused = true;
    private final Object pauseLock = new Object();
    /**
     * When ready is set, a wake is pending, so the next waitFor returns at once and clears the
     * flag.
     */
    private boolean ready = true;
    private final Object wakeLock = new Object();

    public WidgetRenderThread(String name) {
        super(name);
    }

    @Override // com.vivo.effectengine.RenderThread
    public void attach(BaseRendererController controller) {
        synchronized (this.controllers) {
            if (!this.controllers.contains(controller)) {
                this.controllers.add(controller);
                EffectEngineLog.logDebug("WidgetRenderThread", "addController " + controller);
            }
        }
    }

    @Override // com.vivo.effectengine.RenderThread
    public void wake() {
        // Only notifies when no wake is pending yet.
        if (!this.ready) {
            synchronized (this.wakeLock) {
                this.ready = true;
                this.wakeLock.notify();
            }
        }
    }

    @Override // com.vivo.effectengine.RenderThread
    public void pauseSelfSafely() {
        EffectEngineLog.logInfo("WidgetRenderThread", "pauseSelfSafely " + this.paused);
        // Pauses only when every attached controller's isResumeNeeded returns true; wake then cuts
        // the current frame wait short.
        if (!this.paused) {
            Iterator it = this.controllers.iterator();
            boolean canIdle = true;
            while (it.hasNext()) {
                BaseRendererController controller = (BaseRendererController) it.next();
                if (!controller.isResumeNeeded()) {
                    EffectEngineLog.logInfo("WidgetRenderThread", "pauseSelfSafely " + controller.getClass().getSimpleName());
                    canIdle = false;
                }
            }
            if (canIdle) {
                wake();
                this.paused = true;
            }
        }
    }

    @Override // com.vivo.effectengine.RenderThread
    public boolean detach(BaseRendererController controller) {
        boolean empty;
        synchronized (this.controllers) {
            this.controllers.remove(controller);
            EffectEngineLog.logDebug("WidgetRenderThread", "removeController " + controller);
            // Removing the last controller shuts the thread down and returns true.
            if (this.controllers.isEmpty()) {
                shutdown();
                empty = true;
            } else {
                empty = false;
            }
        }
        return empty;
    }

    @Override // com.vivo.effectengine.RenderThread
    public void resumeSelf() {
        // paused is cleared before the notify, so the woken loop goes straight into rendering;
        // wake also ends any frame wait in progress.
        if (this.paused) {
            wake();
            this.paused = false;
            synchronized (this.pauseLock) {
                this.pauseLock.notify();
            }
        }
    }

    public void waitFor(long millis) {
        // Waits up to millis unless a wake is pending or millis is 0. The ready check is repeated
        // under the lock so a wake between the two checks is not missed. ready is cleared on every
        // path, so each wake counts for one wait only.
        if (!this.ready && millis > 0) {
            synchronized (this.wakeLock) {
                try {
                    if (this.ready) {
                        return;
                    }
                    this.wakeLock.wait(millis);
                } catch (InterruptedException ie) {
                    EffectEngineLog.logError("WidgetRenderThread", ie.toString());
                }
            }
        }
        this.ready = false;
    }

    public void shutdown() {
        // exiting is checked before and after the pause wait; resumeSelf wakes that wait if the
        // thread is paused.
        this.exiting = true;
        wake();
        resumeSelf();
    }

    @Override
    public void run() {
        while (true) {
            long nextAnimTime = 0;
            synchronized (this.pauseLock) {
                if (this.paused) {
                    try {
                        if (this.exiting) {
                            return;
                        }
                        this.pauseLock.wait();
                        if (this.exiting) {
                            return;
                        }
                    } catch (InterruptedException ie) {
                        EffectEngineLog.logError("WidgetRenderThread", ie.toString());
                    }
                }
            }
            // With no controllers the loop marks itself paused and blocks on the next pass.
            if (this.controllers.size() > 0) {
                if (!this.paused) {
                    synchronized (this.controllers) {
                        Iterator it = this.controllers.iterator();
                        while (it.hasNext()) {
                            BaseRendererController controller = (BaseRendererController) it.next();
                            long frameTime = controller.getSchedulerSleepTime();
                            // nextAnimTime keeps the value from the last controller in the list.
                            nextAnimTime = controller.computeSleepTime();
                            controller.dispatchTouch();
                            controller.dispatchKey();
                            controller.tick(frameTime);
                            controller.stopRender();
                            controller.requestFrame();
                        }
                    }
                    // paused is checked again because pauseSelfSafely may have run during the
                    // pass.
                    if (!this.paused) {
                        waitFor(nextAnimTime);
                    }
                }
            } else {
                this.paused = true;
            }
        }
    }
}
