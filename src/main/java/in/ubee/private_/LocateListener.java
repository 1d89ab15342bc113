package in.ubee.private_;

import in.ubee.api.models.LocateStats;
import in.ubee.models.LocateRequest;
import in.ubee.models.LocationResult;

/**
 * Also receives uncaught exceptions from LocateManager's thread, before it stops.
 */
public interface LocateListener
        extends Thread.UncaughtExceptionHandler {

    /**
     * Called when the location job has finished
     *
     * @param result location result data
     * @param stats  Result Stats
     */
    void onLocated(LocationResult result, LocateRequest request, LocateStats stats);

    /**
     * Called when the locate manager has stopped
     */
    void onStopped();

}
