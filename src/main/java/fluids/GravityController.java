/*
 * Turns accelerometer readings into a 2D gravity vector for a single listener, rotating and
 * scaling each one by an offset chosen from the display rotation at construction. register and
 * unregister control delivery, and readings reach the listener only between them.
 */
package fluids;

import util.EffectEngineLog;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

/**
 * Gravity
 */
@SuppressWarnings("SuppressWarn")
public class GravityController implements View.OnTouchListener, SensorEventListener {

    private static final String TAG = "GravityController";

    /**
     * Works as a rotation-and-scale factor: (-10, 0) for rotation 0, (0, -10) for 90, (10, 0) for
     * 180, (0, 10) for 270. Any other value, or a missing window manager, leaves (0, 0), so every
     * output is zero.
     */
    private final float[] axisOffset = new float[2];

    private boolean registered = false;

    private SensorManager sensorManager;

    private Sensor accelerometer;

    private GravityListener listener = null;

    /**
     * Constructor
     *
     * @param context the context
     */
    public GravityController(Context context) {
        super();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    axisOffset[0] = -10f;
                    break;
                case Surface.ROTATION_90:
                    axisOffset[1] = -10f;
                    break;
                case Surface.ROTATION_180:
                    axisOffset[0] = 10f;
                    break;
                case Surface.ROTATION_270:
                    axisOffset[1] = 10f;
                    break;
                default:
                    break;
            }
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    protected void unregister() {
        try {
            sensorManager.unregisterListener(this);
            registered = false;
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onPause", ex);
        }
    }

    protected void register() {
        try {
            // The flag stops repeated register calls from adding the listener twice; unregister
            // clears it.
            if (!registered) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                registered = true;
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onResume", ex);
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Readings are shifted by fixed biases, then multiplied as complex numbers by
                // axisOffset. Example at rotation 0: values (0.67, 9.31) give adjusted (0, 9.81)
                // and output (0, -98.1); at rotation 90 the same reading gives (98.1, 0).
                float adjustedX = sensorEvent.values[0] - 0.67f;
                float adjustedY = sensorEvent.values[1] + 0.5f;
                if (listener != null) {
                    listener.onGravityChanged(axisOffset[0] * adjustedX - axisOffset[1] * adjustedY,
                        axisOffset[1] * adjustedX + axisOffset[0] * adjustedY);
                }
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onSensorChanged", ex);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    public void setListener(GravityListener listener) {
        this.listener = listener;
    }

    public interface GravityListener {
        /**
         * gravity changed
         *
         * @param ax x value
         * @param ay y value
         */
        void onGravityChanged(float ax, float ay);
    }
}
