/*
 * Draws up to two textured layers as a parallax scene with OpenGL ES 2.0. The constructor fills
 * direct float buffers for a six-vertex triangle fan covering the whole quad and sets a default
 * depth for each layer. onSurfaceCreated links the shader program, sets textures and uniforms,
 * reads the window size, and caps the layer count at two. Each frame binds each layer's texture,
 * and updateParameter uploads that layer's depth, offset, scale and a camera matrix built from the
 * stored rotation angles. The GL10 callbacks forward to the no-argument versions, and drawing is
 * skipped while isPaused is set.
 */
package com.vivo.effectengine.keyguard.parallax;

import util.EffectEngineLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.vivo.effectengine.keyguard.opengl.util.ShaderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WindowParallaxRender extends ParallaxBaseRender {
    public static final String TAG = "WindowParallaxRender";

    /**
     * Holds projection × camera; the product is copied back into mCameraMatrix before it is
     * uploaded.
     */
    private final float[] mMvpMatrix = new float[16];

    /**
     * Vertex 0 is the centre of the fan. The four corners follow, and the first corner is repeated
     * to close the quad, so 6 vertices give 4 triangles. Each vertex has three floats: x, y and z.
     */
    float[] POSITION_VERTEX = new float[]{0.f, 0.f, 0.f,                 //顶点坐标0
            -1f, -1f, 0f,               //顶点坐标左下
            1f, -1f, 0f,               //顶点坐标右下
            1f, 1f, 0f,               //顶点坐标右上
            -1f, 1f, 0f,               //顶点坐标左上
            -1f, -1f, 0f                //顶点坐标左下
    };

    //窗口纹理坐标
    float[] TEX_VERTEX = {
            0.5f, 0.5f,    //纹理坐标中心
            0.0f, 1.0f,    //纹理坐标左下
            1.0f, 1.0f,    //纹理坐标右下
            1.0f, 0.0f,    //纹理坐标右上
            0.0f, 0.0f,    //纹理坐标左上
            0.0f, 1.0f     //纹理坐标左下
    };

    /**
     * Uses the window shader pair; subclasses pass their own shaders through the protected
     * constructor.
     */
    public WindowParallaxRender(Context c) {
        this(c, ParallaxShaders.WINDOW_VERTEX_SHADER, ParallaxShaders.WINDOW_FRAGMENT_SHADER);
    }

    /**
     * For renders that draw the same layers with other shaders.
     */
    protected WindowParallaxRender(Context c, String vertexShader, String fragmentShader) {
        super(c, vertexShader, fragmentShader);
        // The buffers are built here, so renders that use other shaders still draw the same quad
        // geometry.
        setupBuffer();
        // Allocates one texture id per layer, which matches the cap of two layers in
        // onSurfaceCreated.
        mTextureId = new int[2];

        // Layer 0 sits at depth -3 and layer 1 at -1.5; setPositionZ overwrites these by index.
        float[] posZ = {-3f, -1.5f};
        mPosZ = posZ;
    }

    @Override
    public void setBitmap(ArrayList<Bitmap> list) {
        super.setBitmap(list);
    }

    @Override
    public void updateTexture(Bitmap bm, int pos) {
        super.updateTexture(bm, pos);
    }

    @Override
    public void setLayerInfo(ArrayList<LayerInfo> list) {
        super.setLayerInfo(list);
    }

    @Override
    public void setmCount(int count) {
        super.setmCount(count);
    }

    @Override
    public FloatBuffer setupBuffer(FloatBuffer buffer, int size, float[] data) {
        return super.setupBuffer(buffer,size,data);
    }

    public void setupBuffer(){
        // GL needs a direct buffer in native byte order. At 4 bytes per float, 18 floats take 72
        // bytes.
        mVertexBuffer = ByteBuffer.allocateDirect(POSITION_VERTEX.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mVertexBuffer.put(POSITION_VERTEX);
        // Rewinds so GL reads from the first vertex rather than from the end of the put.
        mVertexBuffer.position(0);

        // 12 floats take 48 bytes: two per vertex, in the same order as the positions.
        mTexVertexBuffer = ByteBuffer.allocateDirect(TEX_VERTEX.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTexVertexBuffer.put(TEX_VERTEX);
        mTexVertexBuffer.position(0);
    }

    public void setupProgram(){
        EffectEngineLog.logInfo(TAG, "setupProgram");

        int vertexShader = ShaderUtils
                .compileVertexShader(VERTEX_SHADER);
        int fragmentShader = ShaderUtils
                .compileFragmentShader(FRAGMENT_SHADER);

        mProgram = ShaderUtils.linkProgram(vertexShader, fragmentShader);
        // The program is made current here, so the setTexture call below and later glUniform calls
        // apply to it.
        GLES20.glUseProgram(mProgram);

        EffectEngineLog.logDebug(TAG,"vert:" + vertexShader +
                " frag:" + fragmentShader + " pro:" + mProgram);

        setTexture();
    }

    @Override
    public void setTexture() {
        super.setTexture();
    }

    /**
     * Sets the uniforms for layer i, so i must be below both the size of mPosZ and the size of
     * mLayerInfoList. The eye is at (yAngle/360, -xAngle/360, sqrt(10 - x² - y²)), which keeps it
     * at distance sqrt(10) from the origin, looking at the centre with +y up. For example, xAngle
     * 0 and yAngle 36 give an eye at (0.1, 0, ≈3.161). Because the angles are kept inside (-360,
     * 360), each ratio stays below 1 and the square root's argument stays above 8.
     */
    protected void updateParameter(int i) {
        GLES20.glUniform1f(zLocation, mPosZ[i]);
        GLES20.glUniform1f(xLocation, mLayerInfoList.get(i).getPosX());
        GLES20.glUniform1f(yLocation, mLayerInfoList.get(i).getPosY());
        GLES20.glUniform1f(mSx, mLayerInfoList.get(i).getScaleX());
        GLES20.glUniform1f(mSy, mLayerInfoList.get(i).getScaleY());

        Matrix.setLookAtM(mCameraMatrix, 0,
                yAngle / 360.0f, -(xAngle / 360.0f),
                (float) Math.sqrt(10 - Math.pow(yAngle / 360.0f, 2) - Math.pow(xAngle / 360.0f, 2))
                , 0f, 0f, 0f, 0f, 1.0f, 0.0f);

        // No model matrix is used, so the uploaded matrix is just projection times camera.
        Matrix.multiplyMM(mMvpMatrix, 0, mProjectionMatrix, 0, mCameraMatrix, 0);
        System.arraycopy(mMvpMatrix, 0, mCameraMatrix, 0, 16);

        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mCameraMatrix, 0);
    }

    @Override
    public void setTranslation(float x,float y){
        // The scaled offset is added only while the result stays within mHorLimit (mVerLimit for
        // y). Otherwise the value becomes the nearer limit, positive or negative.
        xTrans = Math.max(-mHorLimit, Math.min(mHorLimit, xTrans + xScale * x));
        yTrans = Math.max(-mVerLimit, Math.min(mVerLimit, yTrans + yScale * y));
    }

    /**
     * Applies the same clamped offsets and also stores the angles modulo 360. Java's % keeps the
     * sign, so 370 becomes 10 and -370 becomes -10.
     */
    public void setTranslation(float x,float y,float angleX,float angleY){
        xTrans = Math.max(-mHorLimit, Math.min(mHorLimit, xTrans + xScale * x));
        yTrans = Math.max(-mVerLimit, Math.min(mVerLimit, yTrans + yScale * y));
        xAngle = angleX % 360f;
        yAngle = angleY % 360f;
    }

    @Override
    public void setRotation(float x,float y){
        // These angles are read by the next updateParameter call, which runs once per layer per
        // frame.
        xAngle = x % 360f;
        yAngle = y % 360f;
    }

    public void setPositionZ(float z,int pos){
        // Only positions 0 and 1 exist; any other index throws ArrayIndexOutOfBoundsException.
        mPosZ[pos] = z;
    }

    @Override
    public void onSurfaceChanged() {
        EffectEngineLog.logInfo(TAG, "onSurfaceChanged");

        // The orthographic box spans [-1, 1] in x and y, with near -20 and far 20. That range
        // contains both layer depths and the camera at distance about 3.16.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        if (mWidth > mHeight){
            Matrix.orthoM(mProjectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -10*2, 10*2);
        }else{
            Matrix.orthoM(mProjectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -10*2, 10*2);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        onSurfaceChanged();
    }

    @Override
    public void onDrawFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Layer 0 is drawn first. From i == 1 onward, source-alpha blending is enabled, so layer 1
        // is composited over layer 0.
        for (int i = 0; i < mCount; i++) {
            if (i == 1) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i]);
            updateParameter(i);
            // Draws the six fan vertices from the buffers, then unbinds the texture so the next
            // layer starts clean.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 6);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
    }

    @Override
    public boolean onSurfaceCreated() {
        EffectEngineLog.logInfo(TAG, "onSurfaceCreated");

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // The program must exist before setUniform runs, because uniform calls act on the current
        // program.
        setupProgram();
        setUniform();
        getWindowWH();

        // Limits the layer count to two, matching the two texture ids and the two depths.
        if (mCount > 2){
            mCount = 2;
        }

        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onSurfaceCreated();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!isPaused) {
            onDrawFrame();
        }
    }

    @Override
    public void getWindowWH() {
        super.getWindowWH();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
