package in.ubee.private_;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.HandlerThread;

import in.ubee.models.LocationResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the accelerometer and the device orientation (the rotation vector, or else the
 * magnetometer) on its own thread, turns each acceleration to the world frame and feeds it to a
 * StepDetector, whose steps go to the listeners.
 * <p>
 * Planar motion goes out as (south, west) components, the frame MapProperties.transform turns
 * into map units with north up on a map of rotation 0. The heading is counterclockwise from true
 * north, in radians.
 */
public class SensorManager implements SensorEventListener, StepListener {

    private final IndoorLocationManager manager;
    private final android.hardware.SensorManager sensors;
    private final StepDetector stepDetector;
    private final List<StepListener> listeners = new CopyOnWriteArrayList<StepListener>();

    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private float[] gravity;
    private boolean hasRotation;
    private HandlerThread thread;
    private long startTime = -1;
    private double declination;
    private volatile double heading;

    public SensorManager(IndoorLocationManager manager, Context context) {
        this.manager = manager;
        this.sensors = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.stepDetector = new StepDetector(this, true);
    }

    /**
     * Takes the magnetic declination at the location, so headings and motion refer to true north.
     */
    public void setInitialLocation(LocationResult locationResult) {
        if (locationResult.hasCoordinates()) {
            GeomagneticField field = new GeomagneticField(locationResult.getLatitude().floatValue(),
                    locationResult.getLongitude().floatValue(), 0, System.currentTimeMillis());
            declination = Math.toRadians(field.getDeclination());
        }
    }

    /**
     * Adds a step listener and starts the sensors if they are not running.
     */
    public synchronized void addListener(StepListener listener) {
        listeners.add(listener);
        if (thread == null) {
            thread = new HandlerThread("Sensors");
            thread.setUncaughtExceptionHandler(manager);
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            hasRotation = false;
            gravity = null;
            Sensor rotationVector = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            Sensor orientationSensor = rotationVector != null
                    ? rotationVector : sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    android.hardware.SensorManager.SENSOR_DELAY_GAME, handler);
            sensors.registerListener(this, orientationSensor,
                    android.hardware.SensorManager.SENSOR_DELAY_GAME, handler);
        }
    }

    public void removeListener(StepListener listener) {
        listeners.remove(listener);
    }

    public synchronized void stop() {
        if (thread != null) {
            sensors.unregisterListener(this);
            thread.quit();
            thread = null;
        }
    }

    public synchronized boolean isRunning() {
        return thread != null;
    }

    public double getHeading() {
        return heading;
    }

    @Override
    public void onSensorChanged(android.hardware.SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                android.hardware.SensorManager.getRotationMatrixFromVector(rotation, event.values);
                updateHeading();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                if (gravity != null && android.hardware.SensorManager.getRotationMatrix(rotation, null, gravity, event.values)) {
                    updateHeading();
                }
                break;
            case Sensor.TYPE_ACCELEROMETER:
                onAcceleration(event);
                break;
        }
    }

    private void updateHeading() {
        hasRotation = true;
        android.hardware.SensorManager.getOrientation(rotation, orientation);
        heading = -(orientation[0] + declination);
    }

    private void onAcceleration(android.hardware.SensorEvent event) {
        float[] a = event.values;
        // Low-pass gravity estimate, for the magnetometer's rotation matrix.
        if (gravity == null) {
            gravity = a.clone();
        } else {
            for (int i = 0; i < 3; i++) {
                gravity[i] = 0.8f * gravity[i] + 0.2f * a[i];
            }
        }
        if (!hasRotation) {
            return;
        }
        if (startTime < 0) {
            startTime = event.timestamp;
        }

        // World frame: east, magnetic north, up.
        double east = rotation[0] * a[0] + rotation[1] * a[1] + rotation[2] * a[2];
        double north = rotation[3] * a[0] + rotation[4] * a[1] + rotation[5] * a[2];
        double up = rotation[6] * a[0] + rotation[7] * a[1] + rotation[8] * a[2];
        double cos = Math.cos(declination);
        double sin = Math.sin(declination);
        double trueEast = east * cos + north * sin;
        double trueNorth = north * cos - east * sin;

        stepDetector.onTimedReading((event.timestamp - startTime) / 1e9, new SensorEvent(up));
        stepDetector.onPlanarMotion(-trueNorth, -trueEast);
        stepDetector.onHeading(heading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onStep(Step s) {
        for (StepListener listener : listeners) {
            listener.onStep(s);
        }
    }
}
