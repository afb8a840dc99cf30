/*
 * Declares the hooks a BaseRendererController calls to attach, detach, pause, resume and wake its
 * render thread; subclasses implement them.
 */
package com.vivo.effectengine;

public abstract class RenderThread extends Thread {


    public abstract void attach(BaseRendererController renderController);

    public RenderThread(String name) {
        super(name);
    }

    public abstract boolean detach(BaseRendererController renderController);

    public abstract void resumeSelf();

    public abstract void pauseSelfSafely();

    public abstract void wake();
}
