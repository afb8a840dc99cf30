package com.vivo.effectengine.keyguard.layer;

import util.EffectEngineLog;
import util.EngineUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The MultiLayer view: one textured quad per Layer child, drawn in document order, each switching
 * its image by key frame time.
 */
@SuppressLint("ViewConstructor")
public class MultiLayerView extends BaseTextureView<MultiLayerView.GLRenderImp, GLThread> {
    private static final String TAG = "MultiLayerView";
    /**
     * Set in the constructor body, after the render exists; the render reads it on the GL thread.
     */
    private ArrayList<LayerFrame> mFrames;

    public MultiLayerView(Context context, Element element, EngineWidgetRoot engineWidgetRoot) {
        super(context, engineWidgetRoot, element);
        ArrayList<LayerFrame> frames = new ArrayList<>();
        List layers = EngineUtils.getChildElementsByTag(element, "Layer");
        for (Object layerElement : layers) {
            // A layer whose parse failed has no frame and is left out.
            LayerFrame frame = new Layer(engineWidgetRoot, (Element) layerElement).getLayerFrame();
            if (frame != null) {
                frames.add(frame);
            }
        }
        mFrames = frames;
        EffectEngineLog.logInfo(TAG, "layers: " + frames.size());
    }

    /**
     * Runs inside the base constructor, before this class's fields are set; nothing to prepare.
     */
    @Override
    public void init() {
    }

    @Override
    public boolean isDisable() {
        return mFrames == null || mFrames.isEmpty();
    }

    @Override
    public GLRenderImp initGlRender() {
        return new GLRenderImp();
    }

    @Override
    public GLThread initGlThread(GLRenderImp render) {
        return new GLThread(render);
    }

    /**
     * The view is never registered for touches.
     */
    @Override
    public boolean isTouched(float x, float y) {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFrames != null) {
            for (LayerFrame frame : mFrames) {
                frame.pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFrames != null) {
            for (LayerFrame frame : mFrames) {
                frame.resume();
            }
        }
    }

    public class GLRenderImp implements GLRender {
        /**
         * Layer positions are already in -1..1, so the matrix is the identity.
         */
        private final float[] mMatrix = new float[16];
        private volatile int mWidth;
        private volatile int mHeight;

        /**
         * Every frame whose new bitmap arrived uploads it; the others keep their texture.
         */
        @Override
        public void changeSource() {
            for (LayerFrame frame : mFrames) {
                frame.changeSource();
            }
        }

        /**
         * On the GL thread with the context current: builds each layer's program and texture,
         * then starts its key frame timing.
         */
        @Override
        public void initRender() {
            Matrix.setIdentityM(mMatrix, 0);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            for (LayerFrame frame : mFrames) {
                frame.create();
                frame.setMatrix(mMatrix);
                frame.start();
            }
        }

        /**
         * Layers are drawn bottom to top in document order over a transparent clear.
         */
        @Override
        public void drawFrame() {
            GLES20.glViewport(0, 0, mWidth, mHeight);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            for (LayerFrame frame : mFrames) {
                GLES20.glUseProgram(frame.getProgram());
                frame.timeRun(frame.getSrcRepeatTime());
                frame.drawSelf(frame.getTextureId());
            }
        }

        @Override
        public void destroy() {
            for (LayerFrame frame : mFrames) {
                frame.destroy();
            }
        }

        /**
         * Called from the view's surface callbacks; the GL thread applies it on the next frame.
         */
        @Override
        public void setViewPort(int width, int height) {
            mWidth = width;
            mHeight = height;
        }
    }
}
