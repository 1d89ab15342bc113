package in.ubee.private_;

import android.content.Context;

import in.ubee.models.LocationResult;

/**
 * Read access to the last location the tracker found.
 */
public class LocationProvider {
    private final Context context;

    private LocationProvider(Context context) {
        this.context = context;
    }

    public static LocationProvider getInstance(Context context) {
        return new LocationProvider(context);
    }

    /**
     * @return the last result that had a location, or null when nothing was located yet
     */
    public LocationResult getLastLocation() {
        return LocationTracker.getInstance(context).getLastLocation();
    }
}
