/*
 * Stand-in for the vendor liquid render engine's LockScreenGLTextureView (com.vivo.videoshortprocess),
 * which no package registry serves. It runs the view callbacks on its own render thread, as the real
 * view does on its GL thread: created and changed when the surface comes, a frame per request (at
 * most fps a second, none while paused), destroyed when the surface goes. It makes no GL context.
 */
package com.vivo.videoshortprocess;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.TextureView;

public class LockScreenGLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface GLTextureViewCallback {
        void onCreated();

        void onChanged(int width, int height);

        void onDrawFrame();

        void onDestroyed();
    }

    private GLTextureViewCallback mCallback;
    private long mFrameInterval;
    private Handler mHandler;
    private volatile boolean mPaused;
    private volatile boolean mSurfaceReady;
    private volatile boolean mDrawPending;

    private final Runnable mDrawRunnable = new Runnable() {
        @Override
        public void run() {
            mDrawPending = false;
            if (!mPaused && mSurfaceReady && mCallback != null) {
                mCallback.onDrawFrame();
            }
        }
    };

    public LockScreenGLTextureView(Context context) {
        super(context);
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    public void init(Context context, GLTextureViewCallback callback, int fps) {
        mCallback = callback;
        mFrameInterval = fps > 0 ? 1000L / fps : 0L;
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread("LockScreenGLThread");
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }
    }

    /**
     * Requests made while a frame is pending share that frame.
     */
    public void requestRender() {
        if (mHandler == null || mDrawPending) {
            return;
        }
        mDrawPending = true;
        mHandler.postDelayed(mDrawRunnable, mFrameInterval);
    }

    public void queueEvent(Runnable runnable) {
        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
        requestRender();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceReady = true;
                if (mCallback != null) {
                    mCallback.onCreated();
                    mCallback.onChanged(width, height);
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onChanged(width, height);
                }
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceReady = false;
                if (mCallback != null) {
                    mCallback.onDestroyed();
                }
            }
        });
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
