package com.vivo.effectengine.keyguard.opengl.render;

import util.EffectEngineLog;
import util.EngineUtils;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.keyguard.opengl.util.ShaderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the keyguard GL effects: up to "count" particles in GL's -1..1 coordinates, stepped once
 * per frame and drawn in one colour. Each particle's alpha also scales its point size. The effect
 * element gives count, size (px), speed (screen halves per frame) and color (#AARRGGBB).
 */
public abstract class ParticleRender implements GLSurfaceView.Renderer {
    private static final String TAG = "ParticleRender";
    /**
     * x, y and alpha per vertex.
     */
    private static final int FLOATS_PER_VERTEX = 3;

    private static final String VERTEX_SHADER = "attribute vec2 a_Position;\n"
            + "attribute float a_Alpha;\n"
            + "uniform float u_PointSize;\n"
            + "varying float v_Alpha;\n"
            + "void main() {\n"
            + "    gl_Position = vec4(a_Position, 0.0, 1.0);\n"
            + "    gl_PointSize = u_PointSize * a_Alpha;\n"
            + "    v_Alpha = a_Alpha;\n"
            + "}";

    /**
     * Points are cut to round dots; u_Round is 0 for lines, where gl_PointCoord has no meaning.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform vec4 u_Color;\n"
            + "uniform float u_Round;\n"
            + "varying float v_Alpha;\n"
            + "void main() {\n"
            + "    if (u_Round > 0.5 && length(gl_PointCoord - vec2(0.5)) > 0.5) discard;\n"
            + "    gl_FragColor = vec4(u_Color.rgb, u_Color.a * v_Alpha);\n"
            + "}";

    protected final EngineWidgetRoot mRoot;
    protected final Random mRandom = new Random();
    protected final int mMaxCount;
    protected final float mSize;
    protected final float mSpeed;
    private final float[] mColor = new float[4];

    protected final float[] mX;
    protected final float[] mY;
    protected final float[] mVX;
    protected final float[] mVY;
    protected final float[] mAlpha;
    /**
     * Live particles, at indices 0..mCount-1. Guarded by mLock, since touches arrive on the UI
     * thread while frames step on the GL thread.
     */
    protected int mCount;
    protected final Object mLock = new Object();

    private final FloatBuffer mVertices;
    private int mProgram;
    private int mPositionLocation;
    private int mAlphaLocation;
    private int mPointSizeLocation;
    private int mColorLocation;
    private int mRoundLocation;

    protected ParticleRender(EngineWidgetRoot root, Node node, int defaultCount, float defaultSize,
            float defaultSpeed) {
        mRoot = root;
        Element element = (Element) node;
        mMaxCount = Math.max(1, EngineUtils.getIntAttribute(element, "count", defaultCount));
        mSize = EngineUtils.getFloatAttribute(element, "size", defaultSize);
        mSpeed = EngineUtils.getFloatAttribute(element, "speed", defaultSpeed);
        int color = Color.WHITE;
        String colorValue = element.getAttribute("color");
        if (!TextUtils.isEmpty(colorValue)) {
            try {
                color = Color.parseColor(colorValue);
            } catch (IllegalArgumentException e) {
                EffectEngineLog.logWarning(TAG, "bad color: " + colorValue);
            }
        }
        mColor[0] = Color.red(color) / 255f;
        mColor[1] = Color.green(color) / 255f;
        mColor[2] = Color.blue(color) / 255f;
        mColor[3] = Color.alpha(color) / 255f;
        mX = new float[mMaxCount];
        mY = new float[mMaxCount];
        mVX = new float[mMaxCount];
        mVY = new float[mMaxCount];
        mAlpha = new float[mMaxCount];
        mVertices = ByteBuffer.allocateDirect(mMaxCount * verticesPerParticle() * FLOATS_PER_VERTEX * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    /**
     * Drops every particle, so the effect starts over the next time it is shown.
     */
    public void clearCount() {
        synchronized (mLock) {
            mCount = 0;
        }
    }

    /**
     * A finger move in GL coordinates; only the finger-following effect uses it.
     */
    public void handleTouchDrag(float x, float y) {
    }

    /**
     * Advances every live particle by one frame, under mLock.
     */
    protected abstract void step();

    protected int verticesPerParticle() {
        return 1;
    }

    protected int drawMode() {
        return GLES20.GL_POINTS;
    }

    /**
     * Writes particle i as verticesPerParticle() vertices of x, y, alpha.
     */
    protected void putVertices(FloatBuffer buffer, int i) {
        buffer.put(mX[i]).put(mY[i]).put(mAlpha[i]);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = ShaderUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
        mAlphaLocation = GLES20.glGetAttribLocation(mProgram, "a_Alpha");
        mPointSizeLocation = GLES20.glGetUniformLocation(mProgram, "u_PointSize");
        mColorLocation = GLES20.glGetUniformLocation(mProgram, "u_Color");
        mRoundLocation = GLES20.glGetUniformLocation(mProgram, "u_Round");
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        int vertexCount;
        synchronized (mLock) {
            step();
            mVertices.clear();
            for (int i = 0; i < mCount; i++) {
                putVertices(mVertices, i);
            }
            vertexCount = mCount * verticesPerParticle();
        }
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (vertexCount == 0 || mProgram == 0) {
            return;
        }
        GLES20.glUseProgram(mProgram);
        GLES20.glUniform1f(mPointSizeLocation, mSize);
        GLES20.glUniform4fv(mColorLocation, 1, mColor, 0);
        GLES20.glUniform1f(mRoundLocation, drawMode() == GLES20.GL_POINTS ? 1f : 0f);
        GLES20.glLineWidth(mSize);
        mVertices.position(0);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, mVertices);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        mVertices.position(2);
        GLES20.glVertexAttribPointer(mAlphaLocation, 1, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, mVertices);
        GLES20.glEnableVertexAttribArray(mAlphaLocation);
        GLES20.glDrawArrays(drawMode(), 0, vertexCount);
        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mAlphaLocation);
    }
}
