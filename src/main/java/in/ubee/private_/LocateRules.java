package in.ubee.private_;

import android.content.Context;

import in.ubee.api.models.LocateStats;
import in.ubee.models.LocateRequest;

/**
 * When a new locate is worth sending.
 */
public final class LocateRules {

    private LocateRules() {
    }

    /**
     * @return the time between locates: 10 s for FINE, 60 s otherwise
     */
    public static long getInterval(LocationAccuracy accuracy) {
        return accuracy == LocationAccuracy.FINE ? 10 * 1000L : 60 * 1000L;
    }

    /**
     * @param lastFixTime time of the last fix in ms, 0 when there is none
     */
    public static boolean isTimeToLocate(Context context, LocationAccuracy accuracy, long lastFixTime) {
        return System.currentTimeMillis() - lastFixTime >= getInterval(accuracy);
    }

    /**
     * True for the first request, and when the request asks for something else than the last
     * one: readings after none (or the reverse), or geocoding switched. The readings themselves
     * are not compared, so a new scan alone waits for isTimeToLocate.
     */
    public static boolean isRequestChanged(LocateRequest request, LocateStats stats,
                                           LocateRequest lastRequest, LocateStats lastStats) {
        return lastRequest == null
                || request.isDirect() != lastRequest.isDirect()
                || request.isGeocodeEnabled() != lastRequest.isGeocodeEnabled();
    }
}
