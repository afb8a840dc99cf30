/*
 * Hands out one render thread shared by every controller of this class, kept in a static field and
 * built lazily under a static lock. Before a new thread is built, any thread left in staleThread
 * is force-stopped. The new thread is then started and resumed. onRender clears the shared
 * reference, so the next getRenderThread call builds a fresh thread.
 */
package com.vivo.effectengine;

import util.EffectEngineLog;

public class GlobalRenderController extends BaseRendererController {
    private static final Object lock = new Object();
    private static volatile GlobalRenderThread renderThread;

    public static volatile GlobalRenderThread staleThread;

    public GlobalRenderController(FramerateManager manager, EngineWidgetRoot widgetRoot) {
        super(manager, widgetRoot);
    }

    @Override // com.vivo.effectengine.BaseRendererController
    public RenderThread getRenderThread() {
        // The unlocked check lets callers skip the lock once a thread exists. The check is
        // repeated under the lock so two callers cannot both build a thread.
        if (renderThread == null) {
            synchronized (lock) {
                if (renderThread == null) {
                    EffectEngineLog.logDebug("RendererController", "getRenderThread");
                    GlobalRenderThread stale = staleThread;
                    if (stale != null) {
                        stale.stopSelfForce();
                        staleThread = null;
                    }
                    renderThread = new GlobalRenderThread("uiengine_global_thread");
                }
                if (!renderThread.isAlive()) {
                    try {
                        renderThread.start();
                        renderThread.resumeSelf();
                    } catch (IllegalThreadStateException e) {
                        EffectEngineLog.logError("RendererController", "Fail to start render thread " + e);
                    }
                }
            }
        }
        return renderThread;
    }

    @Override // com.vivo.effectengine.BaseRendererController
    public void onRender() {
        renderThread = null;
    }
}
