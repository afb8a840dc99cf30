/*
 * Base for parallax renderers that are driven through the BaseTextureView.BaseRender calls; the
 * GLSurfaceView.Renderer callbacks are left empty. initRender runs the subclass's surface-created
 * and surface-changed steps and then unpauses, after which drawFrame hands each frame to the
 * subclass, and destroy deletes the program. setTexture needs mTextureId and mBitmap to hold at
 * least mCount entries, and setUniform needs mProgram and both coordinate buffers to be set. Every
 * GL call here must run on the GL thread with the context current.
 */
package com.vivo.effectengine.keyguard.parallax;

import util.EffectEngineLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGLConfig;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.vivo.effectengine.keyguard.layer.BaseTextureView;
import com.vivo.effectengine.keyguard.opengl.util.TextureHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * 渲染类，渲染图形、图形动画等
 */
public abstract class ParallaxBaseRender implements GLSurfaceView.Renderer, BaseTextureView.BaseRender {
    public static final String TAG = "ParallaxBaseRender";

    /**
     * 顶点着色器
     */
    protected String VERTEX_SHADER;

    /**
     * 片段着色器
     */
    protected String FRAGMENT_SHADER;

    public Context mContext;

    /**
     * 每个浮点数占用几个字节
     */
    public static final int BYTES_PER_FLOAT = 4;

    /**
     * 每个位置坐标占用3个分量
     */
    public static final int POSITION_COMPONENT_COUNT = 3;

    /**
     * 每个顶点占用的字节跨度
     */
    protected static final int STRIDE = (0 + POSITION_COMPONENT_COUNT)
            * BYTES_PER_FLOAT;

    /**
     * 水平方向限制值
     */
    protected float mHorLimit = 0.2f;

    /**
     * Starts true so that drawFrame draws nothing until initRender has completed.
     */
    public boolean isPaused = true;

    /**
     * 顶点坐标数据缓冲
     */
    protected FloatBuffer mVertexBuffer;

    /**
     * 纹理坐标数据缓冲
     */
    protected FloatBuffer mTexVertexBuffer;
    /**
     * 程序句柄
     */
    protected int mProgram;

    /**
     * 纹理ID
     */
    public int[] mTextureId;

    /**
     * 纹理位图:set bitmap
     */
    public ArrayList<Bitmap> mBitmap = new ArrayList<Bitmap>();

    /**
     * 宽、高
     */
    public int mWidth, mHeight;

    /**
     * 纹理数量
     */
    public int mCount;

    protected float mPosZ[];

    protected float[] mCameraMatrix = new float[16];

    public ArrayList<LayerInfo> mLayerInfoList = new ArrayList<LayerInfo>();

    float[] mProjectionMatrix = new float[16];

    /**
     * 矩阵 uniform 名称
     */
    protected String uMatrix = "u_Matrix";

    /**
     * 垂直方向限制值
     */
    protected float mVerLimit = 0.2f;

    /**
     * 颜色分量数量
     */
    protected static final int COLOR_COMPONENT_COUNT = 0;

    /**
     * X轴的缩放大小：
     */
    protected float xScale = 5e-05f;

    /**
     * X轴偏移量
     */
    protected float xTrans = 0f;

    /**
     * Y轴的缩放大小：
     */
    protected float yScale = 5e-05f;

    /**
     * Y轴偏移量
     */
    protected float yTrans = 0f;

    protected int uMatrixLocation;
    protected int zLocation;
    protected int xLocation;
    protected int yLocation;
    protected float xAngle;
    protected float yAngle;
    protected int mSx;
    protected int mSy;

    public ParallaxBaseRender(Context context, String vertexShdr, String fragShdr) {
        mContext = context;
        VERTEX_SHADER = vertexShdr;
        FRAGMENT_SHADER = fragShdr;
    }

    /**
     * Falls back to the resources' display metrics when the window service is unavailable.
     */
    public void getWindowWH() {
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            mWidth = metrics.widthPixels;
            mHeight = metrics.heightPixels;
        } else {
            DisplayMetrics metrics = mContext.getResources()
                    .getDisplayMetrics();
            mWidth = metrics.widthPixels;
            mHeight = metrics.heightPixels;
        }
    }

    /**
     * Deletes the shader program and clears the colour buffer.
     */
    public void onDestroy() {
        GLES20.glDeleteProgram(mProgram);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void onDrawFrame(GL10 gl) {

    }

    public abstract void onDrawFrame();

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    public abstract void onSurfaceChanged();

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public abstract boolean onSurfaceCreated();

    public void setBitmap(ArrayList<Bitmap> bitmap) {
        mBitmap = bitmap;
    }

    public void setLayerInfo(ArrayList<LayerInfo> layerInfo) {
        mLayerInfoList = layerInfo;
    }

    public abstract void setRotation(float x, float y);

    /**
     * Uploads one texture for each of the first mCount bitmaps. Any error, such as mBitmap being
     * shorter than mCount or mTextureId not being allocated, stops the loop and is logged, leaving
     * the remaining ids unchanged.
     */
    public void setTexture() {
        EffectEngineLog.logDebug(TAG, "setTexture:" + mCount);
        int i = 0;
        try {
            while (i < mCount) {
                mTextureId[i] = TextureHelper
                        .loadTexture(mBitmap.get(i));
                i++;
            }
        } catch (Throwable e) {
            EffectEngineLog.logWarning(TAG, "Load textute error:" + e.getMessage());
        }
    }

    public abstract void setTranslation(float tx, float ty);

    /**
     * The method to deal with the variable
     */
    public void setUniform() {
        // 保存 顶点数据
        GLES20.glVertexAttribPointer(0, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        // Indices 0 and 1 match the layout locations of a_Position and a_textureCoordinates in the
        // shaders. A stride of 0 means each array is read tightly packed.
        GLES20.glEnableVertexAttribArray(0);
        // 保存 纹理数据
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, mTexVertexBuffer);
        GLES20.glEnableVertexAttribArray(1);

        // These uniform names match those declared in ParallaxShaders. A name missing from the
        // linked program yields -1, and GL ignores uniform updates sent to location -1.
        uMatrixLocation = GLES20.glGetUniformLocation(mProgram,
                uMatrix);
        zLocation = GLES20.glGetUniformLocation(mProgram, "z");
        xLocation = GLES20.glGetUniformLocation(mProgram, "x");
        yLocation = GLES20.glGetUniformLocation(mProgram, "y");
        mSx = GLES20.glGetUniformLocation(mProgram, "sx");
        mSy = GLES20.glGetUniformLocation(mProgram, "sy");
    }

    /**
     * The view's GL thread calls this once its context is current; drawing starts after it.
     */
    @Override
    public void initRender() {
        // The created step must come before the changed step so the program exists, and isPaused
        // is cleared last so no frame is drawn against half-built state.
        onSurfaceCreated();
        onSurfaceChanged();
        isPaused = false;
    }

    @Override
    public void drawFrame() {
        if (!isPaused) {
            onDrawFrame();
        }
    }

    @Override
    public void destroy() {
        onDestroy();
    }

    @Override
    public void setViewPort(int width, int height) {
        // Only records the size; glViewport is not called here.
        mWidth = width;
        mHeight = height;
    }

    public void setmCount(int count) {
        mCount = count;
    }

    /**
     * Returns the new buffer; the caller stores it, e.g. mVertexBuffer = setupBuffer(...).
     */
    public FloatBuffer setupBuffer(FloatBuffer mBuffer,int size,float[] data){
        // GL needs a direct buffer in native byte order. The passed-in buffer is replaced, so only
        // the return value matters, and size must be at least data.length or put throws.
        mBuffer = ByteBuffer.allocateDirect(size * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mBuffer.put(data);
        mBuffer.position(0);
        return mBuffer;
    }

    /**
     * ArrayList.set requires the index to exist already, so mBitmap must be filled before layers
     * push updates.
     */
    public void updateTexture(Bitmap bitmap, int index) {
        mBitmap.set(index, bitmap);
    }


}
