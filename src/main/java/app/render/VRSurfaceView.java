package app.render;

import util.EffectEngineLog;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import com.vivo.effectengine.keyguard.layer.BaseTextureView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A TextureView that drives a GLSurfaceView.Renderer on the keyguard's EGL thread
 * (BaseTextureView.BaseGLThread), with the GLSurfaceView calls the VR view makes.
 */
public class VRSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "VRSurfaceView";
    public static final int RENDERMODE_WHEN_DIRTY = GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    public static final int RENDERMODE_CONTINUOUSLY = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    private GLSurfaceView.Renderer mRenderer;
    private volatile int mRenderMode = RENDERMODE_CONTINUOUSLY;
    /**
     * A new surface and every requestRedraw ask for one more frame.
     */
    private final AtomicBoolean mDirty = new AtomicBoolean(true);
    private VRThread mThread;

    public VRSurfaceView(Context context) {
        super(context);
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    /**
     * The EGL thread always makes an ES 2 context, which is the only version the renderers use.
     */
    public void setEGLContextClientVersion(int version) {
        if (version != 2) {
            EffectEngineLog.logWarning(TAG, "only ES 2 contexts are made, not " + version);
        }
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
    }

    /**
     * Wakes the EGL thread for one frame in RENDERMODE_WHEN_DIRTY.
     */
    public void requestRedraw() {
        mDirty.set(true);
        synchronized (BaseTextureView.mObject) {
            BaseTextureView.mObject.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mRenderer == null) {
            return;
        }
        mDirty.set(true);
        mThread = new VRThread(new RendererAdapter(mRenderer, width, height));
        mThread.setSurfaceTexture(surface);
        mThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mThread != null) {
            mThread.getRender().setViewPort(width, height);
            requestRedraw();
        }
    }

    /**
     * Ends the thread's loop, releases its EGL objects and waits for the loop to end, so the
     * surface is released only after the last frame.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mThread != null) {
            mThread.getIsRendering().set(false);
            mThread.destroyGL();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Runs the renderer's callbacks on the EGL thread; a size change is applied before the next
     * frame.
     */
    private static class RendererAdapter implements BaseTextureView.BaseRender {
        private final GLSurfaceView.Renderer mRenderer;
        private volatile int mWidth;
        private volatile int mHeight;
        private final AtomicBoolean mSizeChanged = new AtomicBoolean(false);

        RendererAdapter(GLSurfaceView.Renderer renderer, int width, int height) {
            mRenderer = renderer;
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void initRender() {
            mRenderer.onSurfaceCreated(null, null);
            mRenderer.onSurfaceChanged(null, mWidth, mHeight);
        }

        @Override
        public void drawFrame() {
            if (mSizeChanged.getAndSet(false)) {
                mRenderer.onSurfaceChanged(null, mWidth, mHeight);
            }
            mRenderer.onDrawFrame(null);
        }

        @Override
        public void destroy() {
        }

        @Override
        public void setViewPort(int width, int height) {
            mWidth = width;
            mHeight = height;
            mSizeChanged.set(true);
        }
    }

    /**
     * In RENDERMODE_WHEN_DIRTY the loop parks until requestRedraw.
     */
    private class VRThread extends BaseTextureView.BaseGLThread<RendererAdapter> {
        VRThread(RendererAdapter render) {
            super(render);
        }

        @Override
        public void drawFrame() {
            mDirty.set(false);
            getRender().drawFrame();
            EGL14.eglSwapBuffers(getEGLDisplay(), getEGLSurface());
        }

        @Override
        public boolean interceptsDraw() {
            return mRenderMode == RENDERMODE_WHEN_DIRTY && !mDirty.get();
        }
    }
}
