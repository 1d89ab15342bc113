package in.ubee.api.location;

import in.ubee.api.models.LocateStats;
import in.ubee.models.LocationResult;
import in.ubee.private_.Step;

/**
 * Receives what the indoor location manager produces. Uncaught exceptions of its threads are
 * also passed here.
 */
public interface LocationCallback extends Thread.UncaughtExceptionHandler {

    void onLocation(LocationResult location, LocateStats stats);

    void onStep(Step step);

    void onStopped();
}
