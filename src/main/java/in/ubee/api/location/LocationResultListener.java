package in.ubee.api.location;

import android.os.Bundle;

import in.ubee.api.models.LocateStats;
import in.ubee.models.LocationResult;
import in.ubee.private_.LocationAccuracy;

/**
 * Receives the results of the location tracker.
 */
public interface LocationResultListener {

    Bundle getExtras();

    /**
     * @return the accuracy this listener needs; the tracker locates as finely as its most
     * demanding listener asks
     */
    LocationAccuracy getAccuracy();

    /**
     * Called on the main thread. A result whose hasLocation() is false means locating failed.
     */
    void onLocationReceived(LocationResult locationResult, LocateStats locateStats);
}
