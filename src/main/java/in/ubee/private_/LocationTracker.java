package in.ubee.private_;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import in.ubee.api.SdkConfig;
import in.ubee.api.location.LocationCallback;
import in.ubee.api.location.LocationResultListener;
import in.ubee.api.models.LocateStats;
import in.ubee.models.LocateRequest;
import in.ubee.models.LocationResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locates the device from wifi scans for its listeners. While it has listeners it scans every
 * LocateRules interval (and also uses the scans other apps trigger), and sends each scan to the
 * LocateManager. Listeners of Mode.MAPS get their results through the IndoorLocationManager,
 * positioned on the retail maps; the others get the locate results. Results are delivered on
 * the main thread, and a listener may remove itself while it is being notified.
 */
public class LocationTracker implements LocateListener, LocationCallback {

    public enum Mode {
        /** Every result, until the listener is removed. */
        ACTIVE,
        /** One result; the listener is then removed. */
        SINGLE,
        /** Every result positioned on the retail maps, until the listener is removed. */
        MAPS
    }

    private static final String TAG = LogTags.forClass(LocationTracker.class);
    private static LocationTracker instance;

    private final Context context;
    private final WifiManager wifiManager;
    private final LocateManager locateManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationResultListener, Mode> listeners =
            new ConcurrentHashMap<LocationResultListener, Mode>();

    private volatile IndoorLocationManager indoorManager;
    private volatile LocationResult lastLocation;
    private LocationAccuracy accuracy = LocationAccuracy.COARSE;
    private boolean running;
    private boolean forceNext;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            locate();
        }
    };

    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            scan();
        }
    };

    private LocationTracker(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        locateManager = new LocateManager(this.context);
    }

    public static synchronized LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    /**
     * Adds a listener. The first listener starts the tracking. With force, the next scan is
     * located whatever LocateRules say.
     */
    public synchronized void addListener(LocationResultListener listener, Mode mode, boolean force) {
        listeners.put(listener, mode);
        if (!running) {
            running = true;
            locateManager.setListener(this);
            context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        if (mode == Mode.MAPS && indoorManager == null) {
            indoorManager = new IndoorLocationManager(context, this);
            indoorManager.onSignal(accuracy);
        }
        updateAccuracy();
        forceNext |= force;
        scan();
    }

    /**
     * Removing the last listener stops the tracking.
     */
    public synchronized void removeListener(LocationResultListener listener) {
        if (listeners.remove(listener) == null) {
            return;
        }
        stopIndoorIfUnused();
        if (listeners.isEmpty()) {
            running = false;
            handler.removeCallbacks(scanTask);
            context.unregisterReceiver(scanReceiver);
            locateManager.requestStop();
        } else {
            updateAccuracy();
        }
    }

    /**
     * @return the last result that had a location, or null when nothing was located yet
     */
    public LocationResult getLastLocation() {
        return lastLocation;
    }

    private void stopIndoorIfUnused() {
        if (indoorManager != null && !listeners.containsValue(Mode.MAPS)) {
            indoorManager.destroy();
            indoorManager = null;
        }
    }

    /**
     * Uses the finest accuracy any listener asks for.
     */
    private void updateAccuracy() {
        LocationAccuracy finest = LocationAccuracy.COARSE;
        for (LocationResultListener listener : listeners.keySet()) {
            if (listener.getAccuracy() == LocationAccuracy.FINE) {
                finest = LocationAccuracy.FINE;
            }
        }
        if (finest != accuracy) {
            accuracy = finest;
            if (indoorManager != null) {
                indoorManager.onSignal(finest);
            }
        }
    }

    /**
     * Starts a wifi scan, whose results arrive at scanReceiver, and plans the next one. When no
     * scan can be started, the last scan results are located now.
     */
    private synchronized void scan() {
        handler.removeCallbacks(scanTask);
        if (!running) {
            return;
        }
        handler.postDelayed(scanTask, LocateRules.getInterval(accuracy));
        if (!wifiManager.startScan()) {
            locate();
        }
    }

    /**
     * Sends the current scan results to the LocateManager. The last result's coordinates, when
     * known, are the coarse position to geocode.
     */
    private synchronized void locate() {
        if (!running) {
            return;
        }
        LocateRequest request = new LocateRequest(wifiManager.getScanResults());
        LocationResult last = lastLocation;
        if (last != null && last.hasCoordinates()) {
            request.setCoarseLocation(last.getLatitude(), last.getLongitude());
        }
        locateManager.locate(request, new LocateStats(), accuracy, forceNext);
        forceNext = false;
    }

    @Override
    public void onLocated(LocationResult result, LocateRequest request, LocateStats stats) {
        if (result.hasLocation()) {
            lastLocation = result;
        }
        deliver(result, stats, false);

        IndoorLocationManager indoor = indoorManager;
        if (indoor != null) {
            indoor.applyOverlay(request);
            indoor.requestLocation(result, stats);
        }
    }

    @Override
    public void onLocation(LocationResult location, LocateStats stats) {
        deliver(location, stats, true);
    }

    private void deliver(final LocationResult result, final LocateStats stats, boolean onMaps) {
        for (Map.Entry<LocationResultListener, Mode> entry : listeners.entrySet()) {
            final LocationResultListener listener = entry.getKey();
            if ((entry.getValue() == Mode.MAPS) != onMaps) {
                continue;
            }
            if (entry.getValue() == Mode.SINGLE) {
                removeListener(listener);
            }
            TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationReceived(result, stats);
                }
            });
        }
    }

    @Override
    public void onStep(Step step) {
        // Steps only move the indoor position, which reaches the listeners through onLocation.
    }

    /**
     * The LocateManager also stops itself after an uncaught exception; it is started again while
     * the tracking runs.
     */
    @Override
    public synchronized void onStopped() {
        if (running) {
            locateManager.setListener(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        CriticalErrorManager.notifyError(TAG, ex, SdkConfig.Module.LOCATION);
    }
}
