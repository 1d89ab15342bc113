package in.ubee.private_;

import android.content.Context;

import in.ubee.models.LocationResult;

/**
 * Read access to the last location the tracker found.
 */
public class LocationProvider {
    private static LocationProvider instance;

    private final Context context;

    private LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider(context);
        }
        return instance;
    }

    /**
     * @return the last result that had a location, or null when nothing was located yet
     */
    public LocationResult getLastLocation() {
        return LocationTracker.getInstance(context).getLastLocation();
    }
}
