/*
 * End-to-end tests of locating. Fake wifi scans and sensor events go in through Robolectric
 * shadows, the SDK locates through Ubee's public calls, and results reach a Listener that records
 * each LocationResult with its LocateStats. idle runs the main looper's delayed work, so the
 * tracker's timed rescans happen when a test asks for them, while Await.until waits for work done
 * on other threads. The last two tests drive IndoorLocationManager and RealTimeLocator directly,
 * to check a superseded map answer and a stop followed at once by a start.
 */
package in.ubee.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import in.ubee.Await;
import in.ubee.api.Ubee;
import in.ubee.api.location.OnLocationListener;
import in.ubee.api.models.LocateStats;
import in.ubee.api.models.TimingRecord;
import in.ubee.models.LocationResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The location jobs as an app runs them, on Robolectric's wifi and sensors and the stubs/ server.
 * The SDK's location classes are instrumented so that their clock is Robolectric's, which the
 * tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"in.ubee.private_", "in.ubee.api.location"})
public class LocationJobsTest {

    // Levels of access points 00:11:22:33:44:01-06 at r1's floor 0 fingerprints (stubs/data).
    static final int[] AT_200_60 = {-67, -47, -70, -78, -78, -83};
    static final int[] AT_340_240 = {-72, -70, -48, -88, -80, -80};
    static final int[] AT_60_240 = {-60, -70, -72, -82, -87, -80};

    // results and stats grow together, so index i of each comes from the same callback. accuracy
    // defaults to COARSE, and a test may raise it before registering.
    static class Listener implements OnLocationListener {
        final List<LocationResult> results = new ArrayList<>();
        final List<LocateStats> stats = new ArrayList<>();
        LocationAccuracy accuracy = LocationAccuracy.COARSE;

        @Override
        public Bundle getExtras() {
            return null;
        }

        @Override
        public LocationAccuracy getAccuracy() {
            return accuracy;
        }

        @Override
        public void onLocationReceived(LocationResult result, LocateStats locateStats) {
            results.add(result);
            stats.add(locateStats);
        }

        /**
         * Throws on an empty list, so callers wait for a result before calling it.
         */
        LocationResult last() {
            return results.get(results.size() - 1);
        }
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Await.initSdk();
    }

    /** What the device's wifi scans hear next: access points prefix1, prefix2... */
    void scan(String prefix, int... levels) {
        // Access point i gets the BSSID prefix + (i + 1). For example, prefix "00:11:22:33:44:0"
        // with six levels gives BSSIDs ending in 01 to 06.
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < levels.length; i++) {
            ScanResult result = new ScanResult();
            result.BSSID = prefix + (i + 1);
            result.level = levels[i];
            scan.add(result);
        }
        // This replaces the shadow's results, so the next scan the SDK reads hears only these.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
    }

    static void idle(Duration duration) {
        // Runs main-looper tasks falling due within duration and moves Robolectric's clock forward
        // by it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static void assertAt(LocationResult result, float x, float y) {
        assertEquals("r1", result.getMapId());
        assertEquals(0, result.getFloor());
        // Positions are compared in map units, within one unit.
        assertEquals(x, result.getX(), 1);
        assertEquals(y, result.getY(), 1);
    }

    @Test
    public void requestLocation() throws Exception {
        scan("00:11:22:33:44:0", AT_200_60);
        Listener single = new Listener();
        Ubee.requestLocation(context, single);
        Await.until(() -> !single.results.isEmpty());
        assertAt(single.results.get(0), 200, 60);
        // A located result carries a successful UBEE_LOCATION timing record.
        assertTrue(single.stats.get(0).getRecord(TimingRecord.Type.UBEE_LOCATION).isSuccess());

        // The next result goes to other listeners only.
        Listener other = new Listener();
        Ubee.registerLocationCallback(context, other);
        Await.until(() -> !other.results.isEmpty());
        // Registering another listener produced a new result, yet the one-shot listener still has
        // only its first.
        assertEquals(1, single.results.size());
        Ubee.unregisterLocationCallback(context, other);
    }

    @Test
    public void requestLocationMatchingNothing() throws Exception {
        // These BSSIDs, ending in 11 and 12, match no fingerprint, so the result has no location
        // and its timing record is not a success.
        scan("66:55:44:33:22:1", -50, -60);
        Listener single = new Listener();
        Ubee.requestLocation(context, single);
        Await.until(() -> !single.results.isEmpty());
        assertFalse(single.results.get(0).hasLocation());
        assertFalse(single.stats.get(0).getRecord(TimingRecord.Type.UBEE_LOCATION).isSuccess());
    }

    @Test
    public void locationCallback() throws Exception {
        scan("00:11:22:33:44:0", AT_200_60);
        Listener app = new Listener();
        Ubee.registerLocationCallback(context, app);
        Await.until(() -> app.results.size() == 1);
        assertAt(app.last(), 200, 60);

        // The tracker scans again after the interval (COARSE: a minute); a new scan is located.
        scan("00:11:22:33:44:0", AT_340_240);
        idle(Duration.ofMinutes(1));
        Await.until(() -> app.results.size() == 2);
        assertAt(app.last(), 340, 240);

        // After unregister the results go on for another listener only.
        Listener other = new Listener();
        Ubee.registerLocationCallback(context, other);
        Await.until(() -> other.results.size() == 1);
        Ubee.unregisterLocationCallback(context, app);
        scan("00:11:22:33:44:0", AT_60_240);
        idle(Duration.ofMinutes(1));
        Await.until(() -> other.results.size() == 2);
        assertAt(other.last(), 60, 240);
        // The three results for app are the first fix, the rescan after a minute, and the result
        // produced when other registered. Nothing arrives after unregistering.
        assertEquals(3, app.results.size());
        Ubee.unregisterLocationCallback(context, other);
    }

    /** The device lies flat, its top to magnetic north, and walks that way (see StepDetectorTest). */
    static void walk(SensorManager sensors, long[] nanos, double seconds) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // 50 readings a second, each 20 ms apart. nanos is an array so that its running timestamp
        // carries over from one call to the next.
        for (int i = 0; i < seconds * 50; i++, nanos[0] += 20_000_000L) {
            double t = nanos[0] / 1e9;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                    .setValues(new float[] {0, 0, 0, 1}).setTimestamp(nanos[0]).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0, (float) Math.cos(4 * Math.PI * t), (float) (9.81 + StepDetectorTest.walk(t))})
                    .setTimestamp(nanos[0]).build());
        }
    }

    @Test
    public void requestLocationOnMaps() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The shadow has no sensors until they are added, so the SDK would find neither one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        scan("00:11:22:33:44:0", AT_200_60);
        Listener app = new Listener();
        // FINE gives the 10 s rescans relied on below.
        app.accuracy = LocationAccuracy.FINE;
        Ubee.requestLocationOnMaps(context, app);
        Await.until(() -> !app.results.isEmpty());
        assertAt(app.results.get(0), 200, 60);

        // Dead reckoning starts with the first fix after r1's navigation data and maps are in:
        // the tracker scans every 10 seconds (FINE), each scan a little different.
        int[] level = {AT_200_60[0]};
        Await.until(() -> {
            scan("00:11:22:33:44:0", level[0]++, -47, -70, -78, -78, -83);
            idle(Duration.ofSeconds(10));
            // Waits until the latest stats include a DEAD_RECKONING record.
            return app.stats.get(app.stats.size() - 1).getRecord(TimingRecord.Type.DEAD_RECKONING) != null;
        });

        // Once the floor's map is in the particle filter, steps move the position along the
        // heading, which is on the map (0 up, counterclockwise).
        long[] nanos = {0};
        Await.until(() -> {
            walk(sensors, nanos, 1);
            idle(Duration.ofSeconds(1));
            // The test walks one second at a time until the fix is more than 30 units from the
            // start.
            return Math.hypot(app.last().getX() - 200, app.last().getY() - 60) > 30;
        });
        LocationResult at = app.last();
        double dx = at.getX() - 200, dy = at.getY() - 60;
        // Projects the displacement onto the heading's unit vector (-sin h, -cos h). A heading of
        // 0 points to decreasing y.
        double along = -dx * Math.sin(at.getHeading()) - dy * Math.cos(at.getHeading());
        // A ratio close to 1 means nearly all of the movement lies along the heading.
        assertEquals(1, along / Math.hypot(dx, dy), 0.03);
        assertEquals(0, at.getFloor());
        Ubee.unregisterLocationCallback(context, app);
    }

    @Test
    public void aLateAnswerForTheLastMapStaysWithIt() throws Exception {
        IndoorLocationManager manager = new IndoorLocationManager(context, null);
        LocationResult inR1 = new LocationResult();
        inR1.parseFromJSON(new JSONObject("{\"map_id\": \"r1\", \"x\": 200, \"y\": 60}"));
        LocationResult inR9 = new LocationResult();
        inR9.parseFromJSON(new JSONObject("{\"map_id\": \"r9\", \"x\": 20, \"y\": 20}"));

        // The device moves to a retail with no navigation data before r1's answer comes.
        manager.requestLocation(inR1, new LocateStats());
        // Keeps r1's state object, which the second request replaces.
        MapProperties r1 = manager.getLocationState();
        manager.requestLocation(inR9, new LocateStats());
        // Waits until the late r1 answer fills the old state object with its maps. The current
        // state stays with r9 and remains unloaded.
        Await.until(() -> r1.getRetailMaps() != null);
        assertEquals("r9", manager.getLocationState().getMapId());
        assertFalse(manager.getLocationState().isLoaded());
        manager.destroy();
    }

    @Test
    public void trackerStartedRightAfterStopRuns() throws Exception {
        RealTimeLocator tracker = new RealTimeLocator(context, new MapProperties(), new IndoorLocationManager(context, null));
        tracker.start();
        // The loop thread of the first start is taken before stop, so that its end can be awaited.
        Thread loop = ReflectionHelpers.getField(tracker, "thread");
        tracker.stop();
        tracker.start();
        // Once the old loop has ended, the restarted tracker still reports running, so the old
        // loop's exit did not stop the new start.
        loop.join();
        assertTrue(tracker.isRunning());
        tracker.stop();
    }
}
