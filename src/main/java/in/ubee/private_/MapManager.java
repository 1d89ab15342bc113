package in.ubee.private_;

import android.content.Context;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.location.LocationClient;
import in.ubee.models.LocateRequest;
import in.ubee.models.LocationResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crowd mapping: while started, pairs each wifi scan with the map position it was located at and
 * uploads the pair as a crowd fingerprint, on retails whose service level allows it. A step
 * between the scan and its fix drops the pair, since the scan no longer belongs to one place.
 * It stays active until its uploads have finished, and then lets the manager stop.
 */
public class MapManager {
    private static final String TAG = LogTags.forClass(MapManager.class);

    private final Context context;
    private final IndoorLocationManager manager;
    private boolean started;
    private LocateRequest pendingRequest;
    private int uploads;

    public MapManager(Context context, IndoorLocationManager manager) {
        this.context = context;
        this.manager = manager;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
        pendingRequest = null;
    }

    /**
     * @return true while an upload has not finished
     */
    public synchronized boolean isActive() {
        return uploads > 0;
    }

    /**
     * Keeps the scan of a locate, to pair it with the fix that follows.
     */
    public synchronized void applyRequest(LocateRequest request) {
        if (started && request.isDirect()) {
            pendingRequest = request;
        }
    }

    public synchronized void onStep(Step step) {
        pendingRequest = null;
    }

    public synchronized void updateLocation(LocationResult locationResult, boolean coarseEnabled) {
        LocateRequest request = pendingRequest;
        pendingRequest = null;
        if (!started || !coarseEnabled || request == null || !locationResult.isSensorFix()) {
            return;
        }

        JSONObject body;
        try {
            JSONObject fingerprint = new JSONObject()
                    .put("map_id", locationResult.getMapId())
                    .put("floor", locationResult.getFloor())
                    .put("x", locationResult.getX())
                    .put("y", locationResult.getY())
                    .put("timestamp", locationResult.getTimestamp())
                    .put("wifi", request.parseToJSON().optJSONArray("wifi"));
            body = new JSONObject().put("fingerprints", new JSONArray().put(fingerprint));
        } catch (JSONException e) {
            // Only a non-finite coordinate is refused; such a fix is not uploaded.
            return;
        }

        uploads++;
        LocationClient.getInstance(context).uploadFingerprints(body, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onUploadFinished();
            }

            @Override
            public void onFailure(SdkException error) {
                if (SdkConfig.verboseLogging) {
                    Log.w(TAG, "Failed to upload a crowd fingerprint. " + error.getFormattedMessage());
                }
                onUploadFinished();
            }
        });
    }

    private void onUploadFinished() {
        boolean stopped;
        synchronized (this) {
            uploads--;
            stopped = !started;
        }
        if (stopped) {
            manager.stopIfIdle();
        }
    }
}
