/*
 * Plays one image layer of a keyguard effect as a timed sequence of keyframe bitmaps, and draws
 * that layer as a textured quad with OpenGL ES 3. Playback runs on a Handler. start shows the
 * first frame, and after the source delay a Runnable marks the layer as playing and sets the time
 * origin. Each timeRun call then maps elapsed time to a keyframe and counts loops. A frame change
 * loads its bitmap on a thread pool, hands it over through the root's handler and raises
 * GLThread's change flag, after which changeSource swaps the texture; create, changeSource and
 * drawSelf issue GL calls and need a current GL context.
 */
package com.vivo.effectengine.keyguard.layer;

import util.ThreadPoolManager;
import util.EffectEngineLog;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.SystemClock;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.keyguard.opengl.util.ShaderUtils;
import com.vivo.effectengine.keyguard.opengl.util.TextureHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class LayerFrame {
    public static final String TAG = "Layer";
    /**
     * Size of a Java float in bytes, used to size the direct buffers that feed the vertex
     * attributes.
     */
    private static final int BYTES_PER_FLOAT = 4;
    private ArrayList<LayerKeyFrame> mFrameList;
    private long mStartTime;
    private int mLoop = 0;
    private Expression mZ;
    private Expression mHeight;
    private Expression mWidth;
    private float mPosX;
    private float mPosY;
    private float mScaleX;
    private float mScaleY;
    private int mProgram;
    private float[] mMatrix;
    /**
     * Uniform locations for x, y, sx and sy in the shader program, looked up in create and filled
     * in drawSelf from mPosX, mPosY, mScaleX and mScaleY.
     */
    private int mX;
    private int mY;
    private int mSx;
    private int mSy;
    private int mGlMatrix;
    private int mGlBlur;

    private float mBlur;
    private Handler mHandler; // 用于设置图层延时用的
    private int mTextureUnitLocation;
    private int mPositionLocation;
    private int mTextureCoordinatesLocation;
    private int mTextureId;
    private EngineWidgetRoot mRoot;
    private String mBitmapPath;
    private boolean mPaused;
    private boolean mPlaying;//是否开始播放
    private Bitmap mChangedSourceBitmap = null;
    /**
     * Wait in milliseconds between start or resume and the Runnable that begins playback.
     */
    private final long mSrcDelayTime;
    private final int mSrcRepeatTime;
    /**
     * Length of one pass in milliseconds; timeRun restarts the timeline once elapsed time reaches
     * it.
     */
    private long mSrcMaxTime;
    private boolean mStaticCondition;
    private FloatBuffer mFloatBuffer;
    private FloatBuffer mTextureFloatBuffer;
    /**
     * Path of the last bitmap handed over by changeBitmap; a request for the same path skips the
     * load.
     */
    private String mLastSourcePath = "";

    /**
     * Twelve floats read as six S,T pairs, one per vertex of the fan drawn in drawSelf.
     */
    private final float TEXTURE[] = {
            0.5f, 0.5f, 0.0f, 1.0f,
            1.0f, 1.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f,
    };

    /**
     * Twelve floats read as six x,y pairs; the shader's vec4 a_Position gets z = 0 and w = 1 by
     * default, is scaled by sx and sy, then offset by x and y.
     */
    private final float VERTEX[] = {
            0.0f, 0.0f, -1.0f, -1.0f, 1.0f,
            -1.0f, 1.0f, 1.0f, -1.0f, 1.0f,
            -1.0f, -1.0f,
    };

    /**
     * Handler() binds to the Looper of the calling thread, so the constructor must run on a thread
     * that has one; the delay and repeat values are fixed for the life of the layer.
     */
    public LayerFrame(EngineWidgetRoot root, String bitmapPath, Expression zExp,
               long delayTime, int repeatTime) {
        mRoot = root;
        mBitmapPath = bitmapPath;
        mZ = zExp;
        mSrcDelayTime = delayTime;
        mSrcRepeatTime = repeatTime;
        mHandler = new Handler();
    }
    /**
     * Copies both arrays into native-order direct buffers, the form glVertexAttribPointer takes
     * for client-side vertex data.
     */
    private void initData(float vertex[], float texture[]) {
        mFloatBuffer = ByteBuffer.allocateDirect(vertex.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertex);
        // put leaves the position at the end of the data; rewinding lets glVertexAttribPointer
        // read from the first float.
        mFloatBuffer.position(0);
        mTextureFloatBuffer = ByteBuffer.allocateDirect(texture.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(texture);
        mTextureFloatBuffer.position(0);

    }
    /**
     * Chooses the highest index whose key time is at or below time, or 0 when none is; with key
     * times 0, 100 and 200 and a time of 150, it picks index 1. Times are not checked for order,
     * so a later entry with a small time wins over an earlier one.
     */
    private void onCurTime(long time) {
        int frameIndex = 0;
        int listSize = mFrameList.size();
        for (int i = 0; i < listSize; i++) {
            if (time >= mFrameList.get(i).mTime) {
                frameIndex = i;
            }
        }
        changeBitmap(frameIndex);
    }
    /**
     * 改变图片，在子线程中切换
     *
     * @param index 图片的序号
     */
    private void changeBitmap(final int index) {
        ThreadPoolManager.getInstance().executeFixed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a pool thread; the comparison with mLastSourcePath keeps repeated
                    // timeRun calls on the same keyframe from reloading its bitmap. An empty frame
                    // list makes get(index) throw here, which the outer catch logs.
                    if (!mLastSourcePath.equals(mFrameList.get(index).mFrame)) {
                        // 需要传递一个bitmap值给我们的surface使用，用于渲染
                        final Bitmap bitmap = mRoot.getResourceManager()
                                .getSourcesBitmap(mFrameList.get(index).mFrame);
                        // The bitmap and mLastSourcePath are stored on the root's handler thread,
                        // and the flag is raised only for a non-null bitmap and only if it is not
                        // already set.
                        mRoot.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mChangedSourceBitmap = bitmap;
                                    if (mChangedSourceBitmap != null &&
                                            GLThread.mIsChangeSource != null &&
                                            !GLThread.mIsChangeSource.get()) {
                                        GLThread.mIsChangeSource.set(true);
                                    }
                                    mLastSourcePath = mFrameList.get(index).mFrame;
                                } catch (Throwable e) {
                                    // 忽略切换失败
                                }
                            }
                        });
                    }
                } catch (Throwable throwable) {
                    EffectEngineLog.logWarning(TAG, "change bitmap failed");

                }
            }
        });
    }

    /**
     * A null or recycled pending bitmap keeps the current texture untouched.
     */
    public void changeSource() {
        if (mChangedSourceBitmap == null || mChangedSourceBitmap.isRecycled()) {//防止回收之后执行之后的操作
            return;
        }
        // 1、删除旧的纹理
        TextureHelper.deleteTexture(mTextureId);
        // 2、加载新的纹理，也就是修改texId
        mTextureId = loadTextureID(mChangedSourceBitmap);
    }

    /**
     * Must run with a current GL context. If the initial bitmap is missing or recycled, mTextureId
     * keeps its old value, which is 0 for a new layer.
     */
    public void create() {
        initData(VERTEX, TEXTURE);
        mProgram = ShaderUtils.createProgram(VERTEX_SOURCE, FRAGMENT_SOURCE);
        mGlMatrix = GLES20.glGetUniformLocation(mProgram, "u_Matrix");
        mTextureUnitLocation = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
        mTextureCoordinatesLocation = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");
        mX = GLES20.glGetUniformLocation(mProgram, "x");
        mY = GLES20.glGetUniformLocation(mProgram, "y");
        mSx = GLES20.glGetUniformLocation(mProgram, "sx");
        mSy = GLES20.glGetUniformLocation(mProgram, "sy");
        mGlBlur = GLES20.glGetUniformLocation(mProgram, "blur");
        Bitmap bitmap = mRoot.getResourceManager().getSourcesBitmap(mBitmapPath);
        if (bitmap != null && !bitmap.isRecycled()) {
            mTextureId = loadTextureID(bitmap);
        }
    }


    /**
     * Clears the frame list and cancels a pending start; start, resume and stop use mHandler
     * without a null check, so they must not follow destroy.
     */
    public void destroy() {
        if (mFrameList != null) {
            mFrameList.clear();
            mFrameList = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        mRunnable = null;
    }

    /**
     * Does not call glUseProgram, so the caller must already have mProgram in use for these
     * uniforms to apply to it.
     */
    public void drawSelf(int bTextureID) {
        // Uniforms and the texture binding are set only when a matrix exists and the id is
        // non-zero; otherwise the draw still runs with whatever state was bound before.
        if (mMatrix != null && bTextureID != 0) {
            GLES20.glUniform1f(mX, mPosX);
            GLES20.glUniform1f(mY, mPosY);
            GLES20.glUniform1f(mSx, mScaleX);
            GLES20.glUniform1f(mSy, mScaleY);
            GLES20.glUniform1f(mGlBlur, mBlur);
            GLES20.glUniformMatrix4fv(mGlMatrix, 1, false, mMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // 绑定进来
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bTextureID);
            GLES20.glUniform1i(mTextureUnitLocation, 0);
        }
        // Both attributes read two floats per vertex with no stride, so VERTEX and TEXTURE are
        // each consumed as six pairs.
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, mFloatBuffer);//顶点
        GLES20.glEnableVertexAttribArray(mPositionLocation);

        GLES20.glVertexAttribPointer(mTextureCoordinatesLocation, 2, GLES20.GL_FLOAT, false, 0, mTextureFloatBuffer);//纹理 偏移 默认2个 S T（纹理对象的x,y坐标）
        GLES20.glEnableVertexAttribArray(mTextureCoordinatesLocation);
        // The count of six matches the six pairs held in each buffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 6); // 三角形扇形绘制
    }
    /**
     * 顶点着色器
     */
    static final String VERTEX_SOURCE = "#version 300 es\n"
            + "uniform mat4 u_Matrix;\n"
            + "uniform float x;\n"
            + "uniform float y;\n"
            + "uniform float sx;\n"
            + "uniform float sy;\n"
            + "\n"
            + "in vec4 a_Position;\n"
            + "in vec2 a_TextureCoordinates;\n"
            + "\n"
            + "out vec2 v_TextureCoordinates;\n"
            + "\n"
            + "void main() {\n"
            + "   gl_Position = u_Matrix * vec4(x + sx * a_Position.x, y + sy * a_Position.y, a_Position.z, a_Position.w);\n"
            + "    v_TextureCoordinates = a_TextureCoordinates;\n"
            + "}";

    /**
     * 片段着色器
     */

    static final String FRAGMENT_SOURCE = "#version 300 es\n"
            + "precision mediump float;\n"
            + "in vec2 v_TextureCoordinates;\n"
            + "uniform sampler2D u_TextureUnit;\n"
            + "out vec4 fragColor;\n"
            + "uniform float blur;\n"
            + "void main() {\n"
            + "    vec2 texCoord = v_TextureCoordinates;\n"
            + "\n"
            + "    fragColor = texture(u_TextureUnit, texCoord);\n"
            + "        vec2 tex_offset =vec2(0.4 * blur/500.0,1.0/500.0);\n"
            + "        float weight[5] = float[] (0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);\n"
            + "        vec3 color=fragColor.rgb*weight[0];"
            + "        for(int i=1;i<5;i++)\n"
            + "        {\n"
            + "            color+=texture(u_TextureUnit,v_TextureCoordinates+vec2(tex_offset.x * float(i), 0.0)).rgb*weight[i];\n"
            + "            color+=texture(u_TextureUnit,v_TextureCoordinates-vec2(tex_offset.x * float(i), 0.0)).rgb*weight[i];\n"
            + "        fragColor = vec4(color,fragColor.a*(1.0 - 0.04 * blur / 4.5));\n"
            + "    }\n"
            + "\n"
            + "}";



    public ArrayList<LayerKeyFrame> getFrameList() {
        return mFrameList;
    }

    public Expression getHeight() {
        return mHeight;
    }

    public float[] getMatrix() {
        return mMatrix;
    }

    public float getPosX() {
        return mPosX;
    }

    public float getPosY() {
        return mPosY;
    }

    public int getProgram() {
        return mProgram;
    }

    public int getSrcRepeatTime() {
        return mSrcRepeatTime;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public Expression getWidth() {
        return mWidth;
    }

    public Expression getZ() {
        return mZ;
    }

    public boolean isStaticCondition() {
        return mStaticCondition;
    }

    public int loadTextureID(Bitmap bitmap) {
        // 为bitmap分配一个TextureId
        return TextureHelper.loadTexture(bitmap);
    }


    /**
     * 暂停播放
     */
    public void pause() {
        mPaused = true;
        // Resets the loop count and requests frame 0 only if playback had begun; the pending
        // Runnable is cancelled either way.
        if (mPlaying) {
            mPlaying = false;
            mLoop = 0;
            onCurTime(0);
        }
        // The handler is kept: resume and stop use it again.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Runs after mSrcDelayTime. On a fresh start, and on a resume after a pause, it sets the time
     * origin.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The guard makes a run while already playing do nothing, so a repeated post cannot
            // reset the time origin mid-pass.
            if (!mPlaying) {
                mPlaying = true;
                if (mPaused) {
                    mPaused = false;
                } else {
                    mStartTime = SystemClock.uptimeMillis(); // 图层开始的时间
                    onCurTime(0);
                }
            }
        }
    };

    /**
     * 重新开始
     */
    public void resume() {
        if (mPaused) {
            mPaused = false;
            // Only a paused layer is rescheduled; because mPaused is cleared first, the Runnable
            // takes its fresh-start branch and resets mStartTime.
            mHandler.postDelayed(mRunnable, mSrcDelayTime);
        }
    }

    public void setBlur(float blur) {
        mBlur = blur;
    }

    public void setFrameList(ArrayList<LayerKeyFrame> frameList) {
        mFrameList = frameList;
    }

    public void setHeight(Expression height) {
        mHeight = height;
    }

    public void setMatrix(float[] matrix) {
        mMatrix = matrix;
    }

    public void setPosX(float posX) {
        mPosX = posX;
    }

    public void setPosY(float posY) {
        mPosY = posY;
    }

    public void setProgram(int program) {
        mProgram = program;
    }

    public void setScaleX(float scaleX) {
        mScaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        mScaleY = scaleY;
    }

    public void setSrcMaxTime(long srcMaxTime) {
        mSrcMaxTime = srcMaxTime;
    }

    public void setStaticCondition(boolean staticCondition) {
        mStaticCondition = staticCondition;
    }

    public void setTextureId(int textureId) {
        mTextureId = textureId;
    }

    public void setWidth(Expression width) {
        mWidth = width;
    }

    public void setZ(Expression z) {
        mZ = z;
    }

    /**
     * Shows the frame for time 0 at once, before the delayed Runnable turns playing on.
     */
    public void start() {
        onCurTime(0);
        mHandler.postDelayed(mRunnable, mSrcDelayTime);
    }

    /**
     * Unlike pause, this leaves mPaused alone, so a later resume does nothing unless pause was
     * called.
     */
    public void stop() {
        if (mPlaying) {
            mPlaying = false;
            mLoop = 0;
            onCurTime(0);
        }
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * loop is the number of passes before stopping; it is compared after the increment, so 0 or a
     * negative value never matches and playback repeats.
     */
    public void timeRun(int loop) {
        if (mPlaying) {//是否开始播放
            long curTime = SystemClock.uptimeMillis(); //系统启动后经过的毫秒数，不会受到系统时间的影响
            long i = curTime - mStartTime;// 距动画开始经过的时间
            // A negative elapsed time also ends the pass. Example with mSrcMaxTime 1000 and loop
            // 2: the first time elapsed reaches 1000, mLoop becomes 1 and the timeline restarts;
            // the next time, mLoop reaches 2 and stop is called.
            if (i >= mSrcMaxTime || i < 0) {
                if (loop == ++mLoop) {
                    stop();
                }
                // 以下需要动画重新开始
                mStartTime = SystemClock.uptimeMillis(); // 需要从头开始

                // The end of a pass requests the frame at mSrcMaxTime, even right after stop has
                // requested frame 0.
                i = mSrcMaxTime; // 延时的时间之后的时间就是源的最大时间
            }
            onCurTime(i);
        }
    }
}
