/*
 * Coordinates indoor positioning around a RealTimeLocator, SensorManager, BeaconManager and
 * MapManager, each given this object as a callback target. requestLocation reloads map properties
 * when the map id changes and starts every component on the first call. It then passes sensor
 * fixes to the tracker, or hands other results straight to the listener while dead reckoning is
 * not ready. Steps from the sensor side fan out to the tracker, the listener and the map manager.
 * stop shuts the components down, and stopIfIdle reports onStopped once none of the checked ones
 * is running; after destroy, requests return false.
 */
package in.ubee.private_;

import android.content.Context;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.location.LocationCallback;
import in.ubee.api.location.LocationClient;
import in.ubee.api.models.LocateStats;
import in.ubee.api.models.TimingRecord;
import in.ubee.models.LocateRequest;
import in.ubee.models.LocationResult;
import in.ubee.models.RetailMap;

import java.util.List;

import org.json.JSONObject;

public class IndoorLocationManager
        implements StepListener, Thread.UncaughtExceptionHandler {
    private static final String TAG = LogTags.forClass(IndoorLocationManager.class);

    private final BeaconManager beaconManager;
    private final SensorManager sensorManager;
    private final RealTimeLocator positionTracker;
    private final MapManager mapManager;
    private final LocationCallback listener;
    private final Context context;

    /**
     * Replaced as a whole by loadMapProperties on a map change; processInput passes the current
     * instance to the tracker on each call, while the constructor handed it the first one.
     */
    private MapProperties locationState;
    private LocateStats stats;
    /**
     * Last result passed to requestLocation, replayed by relocate.
     */
    private LocationResult lastInput;

    private boolean started;
    private boolean destroyed;

    public IndoorLocationManager(Context context, LocationCallback listener) {
        this.listener = listener;
        this.context = context;

        locationState = new MapProperties();

        positionTracker = new RealTimeLocator(context, locationState, this);
        sensorManager = new SensorManager(this, context);
        beaconManager = new BeaconManager(context, sensorManager, this);
        mapManager = new MapManager(context, this);

        started = false;
        destroyed = false;
    }

    /**
     * Handles a location result and the stats of the locate that gave it.
     * 
     * @param locationResult location result
     * @param stats stats of the locate that gave the result
     * @return false if this manager was destroyed, true otherwise
     */
    public boolean requestLocation(LocationResult locationResult,
            LocateStats stats) {
        if (destroyed) {
            return false;
        }

        // A failure here is only logged; the request still proceeds with whatever properties are
        // current.
        try {
            if (isMapChanged(locationResult)) {
                loadMapProperties(locationResult.getMapId());
            }
        } catch (SdkException e) {
            if (SdkConfig.verboseLogging) {
                Log.w(TAG, "Failed to load map properties. " + SdkException.getFormattedMessage(e));
            }
        }
        // if there are no coordinates, use the ones from the map properties
        if (!locationResult.hasCoordinates() && locationState.getLatitude() != null
                && locationState.getLongitude() != null) {
            locationResult.setLatitude(locationState.getLatitude());
            locationResult.setLongitude(locationState.getLongitude());
        }

        // Stored before startTracking so deliveries triggered during start-up use these stats.
        this.stats = stats;
        lastInput = locationResult;

        // Only the first request after construction or after an idle stop starts the components.
        if (!isStarted()) {
            startTracking(locationResult);
        }

        if(locationResult.isSensorFix()){
            processInput(locationResult);
        }
        else {
            // Non-sensor results reach the listener here only while the tracker is not ready; once
            // it is ready, this path does not deliver them.
            if (!isDeadReckoning()) {
                deliverWithoutDeadReckoning(locationResult);
            }
        }

        // The map manager sees every result that gets past the destroyed check, sensor fix or not.
        mapManager.updateLocation(locationResult, locationState.isCoarseEnabled());
        return true;
    }

    public boolean processInput(LocationResult locationResult) {
        positionTracker.onWifiLocation(locationResult, locationState);
        return started;
    }

    public void applyOverlay(LocateRequest request) {
        mapManager.applyRequest(request);
    }

    private void startTracking(LocationResult locationResult) {
        // Set first so isStarted is already true while the components start up.
        started = true;

        sensorManager.setInitialLocation(locationResult);
        sensorManager.addListener(IndoorLocationManager.this);
        positionTracker.start();
        beaconManager.start();
        mapManager.start();
    }

    public void stop() {
        if (SdkConfig.verboseLogging) {
            Log.i(TAG, "IndoorLocationManager is stopping...");
        }
        beaconManager.stop();
        sensorManager.removeListener(IndoorLocationManager.this);
        sensorManager.stop();
        mapManager.stop();
        positionTracker.stop();
        // Runs last so it sees the components already stopped; if none reports activity it clears
        // started and notifies onStopped.
        stopIfIdle();
    }

    public void destroy() {
        stop();
        // Set after stop, so the stop path still runs; from then on requestLocation returns false
        // without touching the components.
        destroyed = true;
    }

    /**
     * Both ids null gives false, exactly one null gives true, otherwise String equality decides.
     * Example: null to "A" is a change, and so is "A" to null, which installs an empty
     * MapProperties without a request.
     */
    private boolean isMapChanged(LocationResult locationResult) {
        return locationState.getMapId() != locationResult.getMapId()
                && (locationState.getMapId() == null
                        || !locationState.getMapId()
                                .equals(locationResult.getMapId()));
    }

    public void deliverLocation(LocationResult location, MapProperties mapProperties) {
        location.setFineEnabled(mapProperties.isFineEnabled());

        if (isDeadReckoning()) {
            // IEEEremainder with 2π brings heading minus map rotation into [-π, π]; example: 3.5
            // with rotation 0 gives 3.5 - 2π ≈ -2.78.
            location.setHeading(((float) Math.IEEEremainder(sensorManager.getHeading()
                    - mapProperties.getRotation(),
                    2 * Math.PI)));

            // The timing is added to the stats stored by the latest requestLocation call.
            final TimingRecord timing = new TimingRecord(TimingRecord.Type.DEAD_RECKONING);
            timing.setSuccess(true);
            stats.addTiming(timing);
        }
        if (listener != null) {
            listener.onLocation(location, stats);
        }
    }

    public void deliverWithoutDeadReckoning(LocationResult location) {
        location.setFineEnabled(locationState.isFineEnabled());

        if (listener != null) {
            listener.onLocation(location, stats);
        }
    }

    public boolean isDeadReckoning() {
        return positionTracker.isReady();
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onStep(Step step) {
        if (SdkConfig.verboseLogging) {
            Log.d(TAG, "Step detected");
        }
        // The tracker sees the step before the listener and the map manager do.
        this.positionTracker.onMotion(step);
        if (listener != null) {
            this.listener.onStep(step);
        }

        mapManager.onStep(step);
    }

    public MapProperties getLocationState() {
        return locationState;
    }

    public void onSignal(LocationAccuracy accuracy) {
        positionTracker.setAccuracy(accuracy);
    }

    private void loadMapProperties(final String mapId) throws SdkException {
        // Replaced at once, before the async calls finish. The callbacks fill the instance made
        // here, so a late answer for an earlier map does not reach the current one.
        final MapProperties mapState = new MapProperties();
        locationState = mapState;
        locationState.setMapId(mapId);
        if (mapId != null) {
            LocationClient.getInstance(context).requestNavigationData(mapId,
                    new ResultCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject locationData) {
                            // Retail maps are requested only after navigation data arrives, and
                            // both go into mapState, the instance created for this call.
                            mapState.loadProperties(locationData, mapId);

                            LocationClient.getInstance(context).requestRetailMaps(mapId,
                                    new ResultCallback<List<RetailMap>>() {
                                        @Override
                                        public void onSuccess(List<RetailMap> retailMaps) {
                                            mapState.setRetailMaps(retailMaps);
                                            if (SdkConfig.verboseLogging) {
                                                Log.i(TAG, "Map properties for the retail (" + mapId + ") is loaded");
                                            }
                                        }

                                        @Override
                                        public void onFailure(SdkException error) {
                                            if (SdkConfig.verboseLogging) {
                                                Log.w(TAG, "Failed to request map for map properties. " + SdkException.getFormattedMessage(error));
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onFailure(SdkException error) {
                            if (SdkConfig.verboseLogging) {
                                Log.w(TAG, "Failed to request navigation data for map properties. " + SdkException.getFormattedMessage(error));
                            }
                        }
                    });
        }
    }

    /**
     * The beacon manager is not part of this check; only the sensors, the tracker and the map
     * manager keep started true.
     */
    public void stopIfIdle() {
        boolean active = false;
        if (sensorManager.isRunning()) {
            active = true;
        }

        if (positionTracker.isRunning()) {
            active = true;
        }

        if (mapManager.isActive()) {
            active = true;
        }

        if (!active) {
            started = false;
            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        listener.uncaughtException(t, e);
    }

    /**
     * Re-sends the last requested result, with the current stats, through the path that sets no
     * heading.
     */
    public void relocate() {
        deliverWithoutDeadReckoning(lastInput);
    }
}
