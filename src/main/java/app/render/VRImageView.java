/*
 * Shows a bitmap mapped on the inside of a sphere and turns the view in response to touch drags
 * and device sensors. The constructor wires a SphereScene into a SceneRenderer that draws only on
 * request, starts the accelerometer and loads the image from config. Every input ends in
 * rotateView, which rotates the Camera, passes its view matrix to the sphere as the model matrix
 * and requests a redraw. The first accelerometer reading sets the starting orientation; after that
 * the listener switches to the gyroscope and applies integrated turns. Detaching from the window
 * unregisters all sensors.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Scroller;

import org.w3c.dom.Element;

import app.view.ImageLoader;
import touch.TouchListener;

public class VRImageView
    extends VRSurfaceView
    implements TouchListener,
        SensorEventListener {
    private Camera viewRotation;
    private SphereScene renderer;
    private Context context;
    private ImageLoader imageLoader;
    private String touchType;
    private float x, y;
    private Scroller scroller;
    private SensorManager sensorManager;
    private Sensor accelSensor;
    private Sensor gyroSensor;
    /**
     * Running totals, per axis, of gyroscope rate times elapsed 20 ms periods.
     */
    private float[] gyroAngles = new float[3];
    /**
     * Scaled totals from the previous gyroscope event, kept so that only the change since then is
     * turned.
     */
    private float prevYaw;
    private float prevPitch;
    /**
     * Zero until the first accelerometer event is handled; once it is nonzero, the initialisation
     * branch no longer runs.
     */
    private float initialTimestamp;
    private long lastGyroTimestamp;

    public VRImageView(Context context, Element config, ImageLoader imageLoader) {
        super(context);
        this.context = context;
        this.imageLoader = imageLoader;

        setEGLContextClientVersion(2);

        viewRotation = new Camera();
        viewRotation.setCenter(1, 0, 0);

        renderer = new SphereScene();
        scroller = new Scroller(this.context);

        SceneRenderer sceneRenderer = new SceneRenderer();
        sceneRenderer.addRenderable(renderer);
        setRenderer(sceneRenderer);
        // With RENDERMODE_WHEN_DIRTY, GLSurfaceView draws only when asked, so every change must
        // request a redraw.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        registerAccelerometer();

        loadConfig(config);
    }

    public boolean loadConfig(Element config) {
        try {
            // Any exception, including a failed bitmap load, makes this return false and leaves
            // touchType unchanged.
            setVRImage(imageLoader.loadBitmap(config));
            touchType = config.getAttribute("touchType");
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public void registerAccelerometer() {
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void registerGyroscope() {
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // The first event after registering only starts the clock.
        lastGyroTimestamp = 0;
        sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void rotateView(float h, float v) {
        viewRotation.rotate(h, v);
        // The camera's view matrix becomes the sphere's model matrix.
        renderer.setMatrix(viewRotation.buildViewMatrix());
        requestRedraw();
    }

    public void unregisterSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterSensors();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // the first accelerometer reading sets the initial orientation, then the gyroscope takes over
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && initialTimestamp == 0) {
            float[] gravity = event.values;
            // Twice standard gravity, so a gravity component of 9.8 maps to π/2. For example,
            // gravity x = 9.8 gives yaw = 9.8·π/19.6 = π/2.
            float gmax = 19.6f;
            float yaw = gravity[0] * (float) Math.PI / gmax;
            float pitch = gravity[1];
            // This separates face up from face down: with gy = 0 the value stays 0 face up but
            // becomes 19.6 face down, giving π/2 versus −π/2 below.
            if (gravity[2] < 0) {
                pitch = gmax - gravity[1];
            }
            // For example, an upright device with gy = 9.8 and gz ≥ 0 gives π/2 − π/2 = 0.
            pitch = (float) Math.PI / 2 - pitch * (float) Math.PI / gmax;
            rotateView(-yaw, -pitch);

            initialTimestamp = event.timestamp;
            // Every listener registration is dropped before the gyroscope is registered, so the
            // accelerometer stops feeding this listener.
            unregisterSensors();
            registerGyroscope();
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Rates are integrated over the time elapsed since the previous event, counted in
            // SENSOR_DELAY_GAME periods (20 ms) as the scale below expects, so the turn follows the
            // device motion whatever the event rate.
            float dt = lastGyroTimestamp == 0 ? 0f : (event.timestamp - lastGyroTimestamp) / 20000000f;
            lastGyroTimestamp = event.timestamp;
            gyroAngles[0] += event.values[0] * dt;
            gyroAngles[1] += event.values[1] * dt;
            gyroAngles[2] += event.values[2] * dt;
            // The degree totals are divided by 14400 here, and the changes are scaled by 10 and 6
            // below. Example: 1 rad/s on x for one 20 ms period adds 1 to gyroAngles[0]; 57.3° /
            // 14400 ≈ 0.00398, and times 6 that is ≈ 0.024 passed as the vertical turn.
            float diameter = 3600f * 4f;
            float yaw = (float) Math.toDegrees(gyroAngles[0]) / diameter;
            float pitch = (float) Math.toDegrees(gyroAngles[1]) / diameter;

            // The y-axis total drives the horizontal argument and the x-axis total drives the
            // vertical one.
            rotateView(-(pitch - prevPitch) * 10f,
                       (yaw - prevYaw) * 6f);
            prevPitch = pitch;
            prevYaw = yaw;
        }
    }

    @Override
    public void onTouchDown(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void onTouchMove(float x, float y) {
        // A drag stops any running scroller animation first.
        if (scroller != null && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
        float dx = x - this.x;
        float dy = y - this.y;
        // A move of more than 100 px on either axis is treated as a jump and not turned, though
        // the stored point still advances below.
        if (Math.abs(dx) <= 100f && Math.abs(dy) <= 100f) {
            // Example: dx = 50 gives ry = 0.1 and a horizontal turn of −0.1.
            float ry = dx / 500f;
            float rp = dy / 400f;
            // Dead zones: ry below 0.02 means |dx| < 10 px, and rp below 0.02 means |dy| < 8 px.
            if (Math.abs(ry) < 0.02) {
                ry = 0;
            }
            if (Math.abs(rp) < 0.02) {
                rp = 0;
            }
            this.rotateView(-ry, rp);
        }
        // The point is stored on each move, so the next delta is measured from the last event, not
        // from the touch-down point.
        this.x = x;
        this.y = y;
    }

    public void setVRImage(Bitmap bitmap) {
        renderer.setBitmap(bitmap);
        requestRedraw();
    }
}
