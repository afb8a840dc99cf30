/*
 * Concrete GL thread for MultiLayerView renders: each pass applies a pending source change, draws
 * and swaps buffers, and an instance flag lets callers hold drawing back.
 */
package com.vivo.effectengine.keyguard.layer;

import android.opengl.EGL14;

import java.util.concurrent.atomic.AtomicBoolean;

public class GLThread extends BaseTextureView.BaseGLThread<MultiLayerView.GLRenderImp> {
    private static final String TAG = "Layer-GLThread";
    private final AtomicBoolean mIsIntercepts = new AtomicBoolean(false);
    /**
     * Static and public, so a single set is shared by every GLThread; compareAndSet lets only the
     * first thread to draw consume it.
     */
    public static AtomicBoolean mIsChangeSource = new AtomicBoolean(false);

    public GLThread(MultiLayerView.GLRenderImp render) {
        super(render);
    }

    @Override
    public void drawFrame() {
        // compareAndSet(true, false) both reads and clears the request, so changeSource runs once
        // per set.
        if (mIsChangeSource != null && getRender() != null && mIsChangeSource.compareAndSet(true, false)) {
            getRender().changeSource();
        }
        if (getRender() != null) {
            getRender().drawFrame();
        }
        // Swaps even when the render is null, presenting whatever the surface holds.
        EGL14.eglSwapBuffers(this.getEGLDisplay(), this.getEGLSurface());
    }

    @Override
    public boolean interceptsDraw() {
        return mIsIntercepts.get();
    }

    /**
     * Clearing this alone does not wake a thread parked on mObject; it needs a notifyAll on that
     * lock, as onResume sends.
     */
    public void setIsIntercepts(boolean isIntercepts) {
        mIsIntercepts.set(isIntercepts);
    }
}
