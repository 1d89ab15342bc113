/*
 * Publishes a continuously adjusted indoor position from Wi-Fi fixes, step motions and the
 * particle filter. onWifiLocation either resets the position on a stale or jumping fix and has the
 * filter reseed, or feeds the fix to the filter; the filter's estimate returns through setAnchor
 * as a drift target. A background loop moves the position toward that target at most every 700 ms
 * and calls relocate once the last fix is more than three minutes old. On every pass it also
 * re-delivers the last fix with the adjusted coordinates. isReady, which needs a running loop, a
 * Wi-Fi mark and a loaded map, gates both filter updates and motion handling.
 */
package in.ubee.private_;

import android.content.Context;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.models.LocationResult;

import java.util.concurrent.TimeUnit;

public class RealTimeLocator implements Thread.UncaughtExceptionHandler {

    private static final long TIMEOUT = TimeUnit.MINUTES.toMillis(3);
    private static final String TAG = LogTags.forClass(RealTimeLocator.class);
    private final ParticleFilter particleFilter;
    private final IndoorLocationManager listener;
    private final FloorPoint position;
    /**
     * Volatile because each loop thread compares itself to this field to learn whether a later
     * start replaced it.
     */
    private volatile Thread thread;
    private LocationAccuracy accuracy;
    private boolean running;
    private MapProperties mapProperties;
    private long lastTick;
    private String lastSource;
    private boolean stopRequested, wifiReady;
    private Vector2D drift;
    private double maxDrift;
    private LocationResult lastLocation;
    private int jumpCount;

    public RealTimeLocator(Context context, MapProperties mapProperties, IndoorLocationManager manager) {
        this.mapProperties = mapProperties;
        particleFilter = new ParticleFilter(mapProperties, context, this);
        position = new FloorPoint(0, 0, 0);
        drift = new Vector2D(0, 0);
        jumpCount = 0;
        running = false;
        wifiReady = false;
        stopRequested = false;

        listener = manager;
        accuracy = LocationAccuracy.COARSE;
    }

    public void start() {
        // A loop that was asked to stop does not keep a new start from running.
        if (running && !stopRequested) return;
        running = true;
        stopRequested = false;
        particleFilter.start();

        thread = new Thread("RTIndoorLocation") {
            @Override
            public void run() {
                lastTick = 0;

                // A loop replaced by a later start ends without touching the new loop's state.
                while (!stopRequested && thread == this) {
                    long crtTime = System.currentTimeMillis();

                    // Drift is applied no more often than every 700 ms whatever the sleep
                    // interval; with the 60-second sleep, each pass applies one step.
                    if (crtTime - lastTick >= 700) {
                        updateDrift();
                        lastTick = crtTime;
                    }

                    // Snapshot taken so a fix arriving during relocate can be told apart from the
                    // stale one.
                    LocationResult staleLocation = lastLocation;
                    if (isStale() && staleLocation != null) {
                        // Filter updates stop until a later fix on a loaded map marks Wi-Fi ready
                        // again.
                        clearWifiReady();
                        listener.relocate();
                        // A fix that came in meanwhile stays.
                        if (lastLocation == staleLocation) {
                            lastLocation = null;
                        }
                    }

                    publishLocation();

                    try {
                        // An interrupt from a new fix, an accuracy change or stop ends the sleep
                        // early and starts the next pass.
                        sleep(sleepInterval());
                    } catch (InterruptedException ignored) {
                    }
                }

                // Only the loop still current clears running and asks the manager to stop.
                if (thread == this) {
                    running = false;
                    listener.stopIfIdle();
                }
            }
        };

        thread.setUncaughtExceptionHandler(this);
        thread.start();
    }

    private long sleepInterval() {
        if (accuracy == null)
            return 60 * 1000L; // 1m

        switch (accuracy) {
            case FINE:
                // FINE accuracy republishes every 100 ms; every other accuracy waits a minute
                // between passes.
                return 100L;
        }

        return 60 * 1000L;
    }

    public void stop() {
        // The flag is set before the interrupt, so the woken loop sees it and exits.
        stopRequested = true;
        if (thread != null && thread.isAlive())
            thread.interrupt();
        particleFilter.stop();
    }

    public boolean isReady() {
        return running && wifiReady && mapProperties.isLoaded();
    }

    public void markWifiReady() {
        wifiReady = true;
    }

    public void clearWifiReady() {
        wifiReady = false;
    }

    private void publishLocation() {
        if (lastLocation != null) {
            // The stored fix is modified in place, so its coordinates become the drifted position
            // each time it is delivered.
            lastLocation.setX(position.getX());
            lastLocation.setY(position.getY());
            lastLocation.setFloor(position.getFloor());
            listener.deliverLocation(lastLocation, mapProperties);
        }
    }

    public void onWifiLocation(LocationResult result, MapProperties mapProperties) {

        if (SdkConfig.verboseLogging) {
            Log.i(TAG, "Updating RealTimeLocation with wifi");
        }
        // Runs when the map object changes or the locator is not ready, and decides readiness from
        // whether the new map is loaded.
        if (this.mapProperties != mapProperties || !this.isReady()) {
            if (mapProperties.isLoaded()) {
                markWifiReady();
                particleFilter.setMap(mapProperties);
                // The map loads after the first fix, so the fix that adopts it seeds the filter as a jump.
                lastSource = null;
            } else {
                clearWifiReady();
            }

            this.mapProperties = mapProperties;
        }

        boolean jump = isJump(result);
        // The fix accuracy is turned into a seeding radius; accuracy 30 gives 30 × 1.732 / 9 ≈
        // 5.77.
        double radius = (result.getAccuracy() * Math.sqrt(3)) / 9;

        // With no previous fix the last fix time is 0, so the first fix counts as stale and sets
        // the position directly.
        if (isStale() || jump) {

            position.setX(result.getX());
            position.setY(result.getY());
            position.setFloor(result.getFloor());

            if (isReady()) {
                particleFilter.loadMap(new FloorPoint(result.getX(), result.getY(),
                        result.getFloor()), radius, result.getMapId(), jump);
            }
        } else if (result.getFloor() == position.getFloor()) {
            if (isReady()) {
                particleFilter.updateWithWifi(new FloorPoint(result.getX(), result.getY(),
                        result.getFloor()), radius);
            } else {
                // Without a ready filter the fix itself becomes the drift target.
                setAnchor(new FloorPoint(result.getX(), result.getY(),
                        result.getFloor()));
            }
        }

        lastLocation = result;
        lastSource = result.getProvider();

        // Wakes the loop so the new fix is published at once; FINE accuracy already polls every
        // 100 ms.
        if (thread != null && thread.isAlive() && accuracy != LocationAccuracy.FINE)
            thread.interrupt();
    }

    private void updateDrift() {

        Vector2D d = drift.copy();
        double l = d.length();

        if (l > maxDrift) {
            // Caps each tick's step at maxDrift; a remaining drift of 10 with maxDrift 4 moves 4
            // now and leaves 6.
            d.divide(l).multiply(maxDrift);
        }

        drift = drift.subtract(d);

        position.offset(d);
    }

    public void onMotion(Step step) {

        if (!isReady())
            return;

        Vector2D motion = step.toVector();
        particleFilter.moveParticles(mapProperties.transform(motion));
        motion.release();
    }

    private boolean isJump(LocationResult fix) {

        // A far fix on a different floor counts as a jump, as does any fix with no earlier source
        // or from a different provider than the last.
        if (fix.getDistance() > 50 && position.getFloor() != fix.getFloor()) {
            jumpCount++;
        } else {
            jumpCount = 0;
        }

        return jumpCount > 0
                || lastSource == null
                || !fix.getProvider().equals(lastSource);
    }

    public void setAnchor(FloorPoint anchor) {

        drift = new Vector2D(anchor.getX() - position.getX(),
                anchor.getY() - position.getY());

        // One eighth of the gap, raised to 2 meters when the map is loaded; a 40-unit gap gives 5
        // per tick, so it closes in about eight ticks of 700 ms.
        maxDrift = drift.length() / 8;

        if (mapProperties.isLoaded()) {
            maxDrift = Math.max(maxDrift, mapProperties.toMapUnits(2));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        listener.uncaughtException(thread, ex);
    }

    public void setAccuracy(LocationAccuracy accuracy) {
        this.accuracy = accuracy;

        if (thread != null && thread.isAlive())
            thread.interrupt();
    }

    private boolean isStale() {
        // With no fix yet the last fix time is 0, so this is true.
        return System.currentTimeMillis() - lastFixTime() > TIMEOUT;
    }

    public boolean isRunning() {
        return running;
    }

    private long lastFixTime() {
        return lastLocation != null ? lastLocation.getFixTime() : 0;
    }
}
