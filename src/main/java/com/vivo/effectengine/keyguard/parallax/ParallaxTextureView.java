package com.vivo.effectengine.keyguard.parallax;

import util.EffectEngineLog;
import util.EngineUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.keyguard.layer.BaseTextureView;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Parallax layers drawn by a ParallaxBaseRender on the base view's EGL thread. In control mode 0
 * the device tilt, taken from the accelerometer relative to the first reading after each resume,
 * turns the render's camera.
 */
@SuppressLint("ViewConstructor")
public class ParallaxTextureView extends BaseTextureView<ParallaxBaseRender, ParallaxTextureView.ParallaxGLThread>
        implements ParallaxViewInterface, SensorEventListener {
    public static final String TAG = "ParallaxTextureView";
    private static final float GRAVITY = SensorManager.GRAVITY_EARTH;

    public ParallaxBaseRender mRender;
    protected Context mContext;
    private SensorManager mSensorManager;
    private int mControlMode;
    private boolean mSensorRegistered;
    /**
     * Tilt in degrees of the first reading after registering, around x then y; null until then.
     */
    private float[] mBaseAngles;

    /**
     * Subclasses then call init with their render, parseElement and setControlMode.
     */
    public ParallaxTextureView(Context context, Element element, EngineWidgetRoot engineWidgetRoot) {
        super(context, engineWidgetRoot, element);
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void init(ParallaxBaseRender render) {
        mRender = render;
        mGlThread = initGlThread(render);
    }

    /**
     * Runs inside the base constructor, before the render exists; nothing to prepare.
     */
    @Override
    public void init() {
    }

    @Override
    public boolean isDisable() {
        return mRender == null || mRender.mCount == 0;
    }

    @Override
    public ParallaxBaseRender initGlRender() {
        return mRender;
    }

    @Override
    public ParallaxGLThread initGlThread(ParallaxBaseRender render) {
        return new ParallaxGLThread(render);
    }

    @Override
    public boolean isTouched(float x, float y) {
        return false;
    }

    /**
     * Hook for the shader values a subclass parsed; runs once the layers are known.
     */
    protected void initShaderParams() {
    }

    /**
     * Each Layer child becomes one LayerInfo, in document order; its bitmap goes to the render at
     * the same index. Returns false when there is no layer.
     */
    public boolean parseElement(Element element) {
        ArrayList<LayerInfo> layers = new ArrayList<>();
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (Object child : EngineUtils.getChildElementsByTag(element, "Layer")) {
            LayerInfo layerInfo = new LayerInfo(this, (Element) child, mEngineWidgetRoot);
            layerInfo.mIndex = layers.size();
            layers.add(layerInfo);
            bitmaps.add(layerInfo.mBitmap);
        }
        mRender.setLayerInfo(layers);
        mRender.setBitmap(bitmaps);
        mRender.setmCount(layers.size());
        initShaderParams();
        EffectEngineLog.logInfo(TAG, "layers: " + layers.size());
        return !layers.isEmpty();
    }

    /**
     * 0 follows the device tilt; any other mode leaves the camera still.
     */
    public void setControlMode(int controlMode) {
        mControlMode = controlMode;
    }

    public void registerSensor() {
        if (mControlMode != 0 || mSensorRegistered || mSensorManager == null) {
            return;
        }
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mBaseAngles = null;
            mSensorRegistered = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mSensorRegistered = false;
    }

    /**
     * Tilt angles in degrees from the gravity share on each axis: y gives the rotation around x and
     * x the rotation around y, e.g. gravity (4.9, 8.5, 0) gives (60, 30).
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float angleX = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, event.values[1] / GRAVITY))));
        float angleY = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, event.values[0] / GRAVITY))));
        if (mBaseAngles == null) {
            mBaseAngles = new float[]{angleX, angleY};
        }
        if (mRender != null) {
            mRender.setRotation(angleX - mBaseAngles[0], angleY - mBaseAngles[1]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRender != null) {
            mRender.isPaused = true;
        }
        unregisterSensor();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRender != null) {
            mRender.isPaused = false;
        }
        registerSensor();
    }

    /**
     * Draws one frame of the render each loop, then shows it.
     */
    public static class ParallaxGLThread extends BaseGLThread<ParallaxBaseRender> {
        public ParallaxGLThread(ParallaxBaseRender render) {
            super(render);
        }

        @Override
        public void drawFrame() {
            if (getRender() != null) {
                getRender().drawFrame();
            }
            EGL14.eglSwapBuffers(getEGLDisplay(), getEGLSurface());
        }

        @Override
        public boolean interceptsDraw() {
            return false;
        }
    }
}
