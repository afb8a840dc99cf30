/*
 * Gives each controller instance its own widget render thread, built lazily under a per-instance
 * lock and started on first request. The static counter names threads widget_thread0,
 * widget_thread1 and so on across instances. onRender drops the reference, so the next request
 * builds and starts a new thread. No resumeSelf call is made here.
 */
package com.vivo.effectengine;

import util.EffectEngineLog;

public class WidgetRenderController extends BaseRendererController {
    private static int threadCount = 0;
    private final Object lock = new Object();
    private RenderThread renderThread;

    public WidgetRenderController(FramerateManager framerateManager, EngineWidgetRoot widgetRoot) {
        super(framerateManager, widgetRoot);
    }

    @Override // com.vivo.effectengine.BaseRendererController
    public RenderThread getRenderThread() {
        if (this.renderThread == null) {
            synchronized (this.lock) {
                if (this.renderThread == null) {
                    int i = threadCount;
                    threadCount = i + 1;
                    this.renderThread = new WidgetRenderThread("widget_thread" + i);
                }
                if (!this.renderThread.isAlive()) {
                    try {
                        this.renderThread.start();
                    } catch (IllegalThreadStateException e) {
                        EffectEngineLog.logError("RendererController", "Fail to start render thread " + e);
                    }
                }
            }
        }
        return this.renderThread;
    }

    @Override // com.vivo.effectengine.BaseRendererController
    public void onRender() {
        this.renderThread = null;
    }
}
