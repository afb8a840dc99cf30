/*
 * Drives an OpenGL ES 2 render on a dedicated HandlerThread that draws into this TextureView's
 * SurfaceTexture. The constructor calls init, builds a render with initGlRender and wraps it with
 * initGlThread, but does not start that thread. When the surface becomes available, a new thread
 * is built around the same render, given the surface and started. Its run sets up EGL and calls
 * initRender, then draws about every 15 ms while rendering is on and not intercepted, otherwise
 * waiting on the shared lock mObject. onPause and onResume toggle the rendering flag, and surface
 * destruction stops the loop and joins the thread before the surface is released.
 */
package com.vivo.effectengine.keyguard.layer;

import util.EffectEngineLog;

import touch.TouchListener;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.TextureView;
import android.view.WindowManager;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.keyguard.parallax.StateChangeListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;

/**
 * R is the render contract and T the thread that owns it; subclasses supply both through
 * initGlRender and initGlThread, plus the touch hit test and the disable check.
 */
public abstract class BaseTextureView<R extends BaseTextureView.BaseRender, T extends BaseTextureView.BaseGLThread<R>>
        extends TextureView implements TextureView.SurfaceTextureListener, StateChangeListener, TouchListener {
    public static final String TAG = "Layer-BaseTextureView";
    /**
     * Static, so one lock is shared by every instance and every GL thread; each notifyAll wakes
     * all parked loops, and any whose flags still say stop simply wait again.
     */
    public static final Object mObject = new Object();
    protected EngineWidgetRoot mEngineWidgetRoot;
    protected SurfaceTexture mSurfaceTexture;
    protected T mGlThread;

    public boolean isPause = false;
    private int mWidth;
    private int mHeight;

    public abstract void init();

    public abstract boolean isDisable();

    public abstract R initGlRender();

    public abstract T initGlThread(R render);

    /**
     * Returns null until a thread exists, so callers must handle null.
     */
    public R getRender() {
        return mGlThread == null ? null : mGlThread.getRender();
    }

    public abstract boolean isTouched(float x, float y);

    @Override
    public void onTouchDown(float x, float y) {
    }

    public void onDoubleDown() {
    }

    @Override
    public void onTouchMove(float x, float y) {
    }

    public void onTouchUp(float x, float y) {
    }

    public void onTouchCancel(float x, float y) {
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Clearing the flag makes the loop park on mObject; onResume sets it again and wakes it.
     */
    @Override
    public void onPause() {
        EffectEngineLog.logDebug(TAG, "onPause");
        setVisibility(GONE);
        isPause = true;
        // The loop sees the cleared flag at its next check, after any frame in progress finishes.
        mGlThread.getIsRendering().set(false);
    }

    public void onClick() {

    }

    @Override
    public void onResume() {
        EffectEngineLog.logDebug(TAG,"onResume");
        setVisibility(VISIBLE);
        isPause = false;
        if (mGlThread != null) {
            // Setting the flag alone cannot wake a thread already blocked in mObject.wait, so the
            // notifyAll below is needed.
            mGlThread.getIsRendering().set(true);
            synchronized (mObject) {
                mObject.notifyAll();
            }
        }
    }

    /**
     * init runs before any render or thread exists, so a subclass's init cannot use getRender.
     */
    public BaseTextureView(Context context, EngineWidgetRoot engineWidgetRoot, Element element) {
        super(context);
        mEngineWidgetRoot = engineWidgetRoot;
        setOpaque(false);
        setSurfaceTextureListener(this);
        init();
        // Built but not started; a thread can only draw once a SurfaceTexture exists.
        mGlThread = initGlThread(initGlRender());
    }

    /**
     * Prefers the default display's metrics from WindowManager and falls back to the resources'
     * metrics when that service is absent.
     */
    public void getWindowWH(){
        WindowManager wm = (WindowManager) mEngineWidgetRoot.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            mWidth = dm.widthPixels;
            mHeight = dm.heightPixels;
        } else {
            DisplayMetrics dm = mEngineWidgetRoot.getContext().getResources().getDisplayMetrics();
            mWidth = dm.widthPixels;
            mHeight = dm.heightPixels;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        EffectEngineLog.logInfo(TAG, "OnSurfaceTextureAvailable");
        this.mSurfaceTexture = surface;
        if (getRender() != null) {
            getWindowWH();
            // Gives the render its size before the thread starts, so the size is known when
            // initRender and the first drawFrame run.
            getRender().setViewPort(width, height);
        }
        // A Java thread can be started only once, so each time a surface arrives a fresh thread
        // wraps the existing render.
        mGlThread = initGlThread(getRender());
        mGlThread.setSurfaceTexture(mSurfaceTexture);
        mGlThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (getRender() != null) {
            // Runs on the thread that delivers listener callbacks, not on the GL thread.
            getRender().setViewPort(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // This ends the loop before the surface is released. EGL objects are released when the
        // loop ends or when destroyGL is called.
        mGlThread.getIsRendering().set(false);
        // Local copy so the join below waits on the same thread even if mGlThread is reassigned.
        BaseGLThread<R> glThread = mGlThread;
        // Setting the flag under the lock that run checks before waiting means a parked thread
        // wakes, sees it and returns.
        synchronized (mObject) {
            glThread.mIsDestroyed = true;
            mObject.notifyAll();
        }
        try {
            // Blocks until run has finished and clearGL has destroyed the EGL surface, so the
            // SurfaceTexture is released only after EGL stops using it.
            glThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Owns the EGL display, context and surface for one SurfaceTexture; subclasses decide how a
     * frame is drawn and when drawing is held back.
     */
    public abstract static class BaseGLThread<R extends BaseRender> extends HandlerThread {
        public static final String TAG = "Layer-BaseGLThread";
        private EGLContext mEGLContext = null;
        private EGLDisplay mEGLDisplay = null;
        private EGLSurface mEGLSurface = null;
        private R mRender;
        /**
         * Volatile because the UI thread writes it and the loop reads it without holding the lock.
         */
        private volatile boolean mIsDestroyed;
        /**
         * Starts true, so a freshly started thread draws at once.
         */
        private AtomicBoolean mIsRendering;
        private SurfaceTexture mSurfaceTexture;

        public BaseGLThread(R render) {
            super("GLThread");
            mRender = render;
            mIsRendering = new AtomicBoolean(true);
        }

        @Override
        public void run() {
            // Without a render the thread ends before EGL setup, leaving nothing to clear.
            if (mRender == null) {
                EffectEngineLog.logWarning(BaseTextureView.TAG, "GL Render is null!");
                return;
            }
            try {
                // Any setup failure, including each FUITextureException check, is logged and ends
                // the thread before the loop.
                initThread();
            } catch (Throwable e) {
                EffectEngineLog.logWarning(BaseTextureView.TAG, e.getMessage() + "");
                return;
            }

            try {
                while (true) {
                    AtomicBoolean isRendering = mIsRendering;
                    // Draws only when not destroyed, rendering is on and the subclass is not
                    // intercepting; e.g. rendering true but interceptsDraw true falls through to
                    // the wait.
                    if (!mIsDestroyed && isRendering != null && isRendering.get() && !interceptsDraw()) {
                        drawFrame();
                        try {
                            // A 15 ms sleep caps the rate near 66 frames per second (1000 / 15),
                            // lower once draw time is added.
                            Thread.sleep(15);
                        } catch (Throwable e) {
                            EffectEngineLog.logError(BaseTextureView.TAG, e.getMessage() + "");
                        }
                        continue;
                    }
                    // Not rendering or drawing intercepted: block until notified
                    synchronized (mObject) {
                        // Checked under the lock because destruction sets the flag under the same
                        // lock, so this exit cannot miss it.
                        if (mIsDestroyed) {
                            EffectEngineLog.logWarning("ParallaxTextureView", "EGL  mIsDestroyed");
                            return;
                        }
                        EffectEngineLog.logWarning("ParallaxTextureView", "EGL  wait");
                        // wait releases the lock; notifyAll from onResume,
                        // onSurfaceTextureDestroyed or destroyGL wakes it, and the loop
                        // re-evaluates every condition.
                        mObject.wait();
                    }
                }
            } catch (Exception e) {
                EffectEngineLog.logWarning(BaseTextureView.TAG, e.getMessage() + "");
            } finally {
                // Runs after a normal return or any exception in the loop, including an
                // interrupted wait.
                clearGL();
            }
        }

        /**
         * Order matters: display, initialize, choose config, create context, create window surface
         * on the SurfaceTexture, make current; each failed step throws FUITextureException, which
         * run catches.
         */
        private void initThread() {
            if (mSurfaceTexture == null) {
                throw new FUITextureException("SurfaceTexture is Null!");
            }
            EffectEngineLog.logInfo(BaseTextureView.TAG, "Init GLThread");
            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new FUITextureException("EGL getDisplay failure");
            }
            if (!EGL14.eglInitialize(this.mEGLDisplay, null, 0, null, 0)) {
                throw new FUITextureException("EGL initialize failure");
            }

            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Requests 8-bit RGBA, a 16-bit depth buffer, no stencil and an ES 2 renderable
            // config.
            final int[] configAttributes = new int[]{
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_STENCIL_SIZE, 0,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE
            };
            EGL14.eglChooseConfig(mEGLDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0);

            int[] attrListEs2 = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, attrListEs2, 0);
            if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
                throw new FUITextureException("EGL getEGLContext failure");
            }

            mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mSurfaceTexture,
                    new int[]{EGL14.EGL_NONE}, 0);
            if (mEGLSurface == EGL14.EGL_NO_SURFACE) {
                throw new FUITextureException("EGL getEGLSurface failure");
            }
            if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                throw new FUITextureException("EGL makeCurrent failure");
            }

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

            // Shows one cleared frame before the render initializes.
            EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
            // Called on this thread with the context current, so the render can create GL objects
            // here.
            mRender.initRender();
        }

        public EGLContext getEGLContext() {
            return mEGLContext;
        }

        public void setEGLContext(EGLContext mEGLContext) {
            this.mEGLContext = mEGLContext;
        }

        public EGLDisplay getEGLDisplay() {
            return mEGLDisplay;
        }

        public void setEGLDisplay(EGLDisplay mEGLDisplay) {
            this.mEGLDisplay = mEGLDisplay;
        }

        public EGLSurface getEGLSurface() {
            return mEGLSurface;
        }

        public void setEGLSurface(EGLSurface mEGLSurface) {
            this.mEGLSurface = mEGLSurface;
        }

        public R getRender() {
            return mRender;
        }

        public void setRender(R mRender) {
            this.mRender = mRender;
        }

        /**
         * Lazily substitutes a false flag if setIsRendering stored null, so callers always get an
         * object.
         */
        public AtomicBoolean getIsRendering() {
            if (mIsRendering == null) {
                mIsRendering = new AtomicBoolean(false);
            }
            return mIsRendering;
        }

        public void setIsRendering(AtomicBoolean mIsRendering) {
            this.mIsRendering = mIsRendering;
        }

        public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
            mSurfaceTexture = surfaceTexture;
        }

        /**
         * Marks the thread destroyed, wakes any parked loop, then clears EGL and destroys the
         * render on the calling thread.
         */
        public void destroyGL() {
            synchronized (mObject) {
                mIsDestroyed = true;
                try {
                    mObject.notifyAll();
                } catch (Exception e) {
                    EffectEngineLog.logErrorWithThrowable(TAG, "destroyGL", e);
                }
            }
            clearGL();
            if (mRender != null) {
                mRender.destroy();
            }
        }

        /**
         * Resets the handles afterwards so the getters return the EGL no-object constants;
         * failures are logged, not thrown.
         */
        public void clearGL() {
            try {
                EffectEngineLog.logDebug(BaseTextureView.TAG, "destroyGL");
                EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
                EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
                mEGLContext = EGL14.EGL_NO_CONTEXT;
                mEGLSurface = EGL14.EGL_NO_SURFACE;
                mEGLDisplay = EGL14.EGL_NO_DISPLAY;
            } catch (Exception e) {
                EffectEngineLog.logErrorWithThrowable(BaseTextureView.TAG, "destroyGL failed!", e);
            }
        }

        public abstract void drawFrame();

        /**
         * Returning true makes run park on mObject instead of drawing.
         */
        public abstract boolean interceptsDraw();
    }

    /**
     * Thrown by initThread on an EGL setup failure and caught in run.
     */
    public static class FUITextureException extends RuntimeException {
        FUITextureException(String str) {
            super(str);
        }
    }

    /**
     * initRender runs once on the GL thread after EGL is current; setViewPort is called from the
     * view's surface callbacks.
     */
    public interface BaseRender {
        void initRender();

        void drawFrame();

        void destroy();

        void setViewPort(int width, int height);
    }
}
