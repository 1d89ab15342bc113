/*
 * Performs one blocking location lookup on the caller's thread and reports it with three timing
 * records. It optionally prefetches geocoding, then asks the location client to locate, turning
 * each caught failure type into a failed location or network timing while keeping an empty
 * LocationResult. The geocode, location and network records are appended to the shared stats in
 * that order, and the listener then receives the result. A WrappedException instead escapes as a
 * RuntimeException before stats or listener are touched.
 */
package in.ubee.private_;

import android.content.Context;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.location.LocationClient;
import in.ubee.api.models.LocateStats;
import in.ubee.api.models.TimingRecord;
import in.ubee.models.LocateRequest;
import in.ubee.models.LocationResult;

import java.util.Locale;

public class LocateTask implements Runnable {

    private static final String TAG = LogTags.forClass(LocateTask.class);
    private final LocateListener listener;
    private final LocateRequest request;
    private final LocateStats stats;
    private final Context context;

    public LocateTask(Context context, LocateRequest request, LocateStats stats, LocateListener listener) {
        this.context = context;
        this.request = request;
        this.stats = stats;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (SdkConfig.verboseLogging) {
            Log.i(TAG, "Locating...");
        }

        TimingRecord ubeeTiming = new TimingRecord(TimingRecord.Type.UBEE_LOCATION);
        TimingRecord geocodeTiming = new TimingRecord(TimingRecord.Type.GEOCODE);
        TimingRecord networkTiming = new TimingRecord(TimingRecord.Type.NETWORK);

        // Network counts as successful unless an HttpException is caught.
        networkTiming.setSuccess(true);

        LocationResult resultLocation = new LocationResult();

        // When geocoding is off, the geocode record is still added to stats with whatever values a
        // new TimingRecord starts with.
        if (request.isGeocodeEnabled()) {
            long geocodeStart = System.currentTimeMillis();
            boolean isGeocodeOk = LocationClient.getInstance(context).prefetch(request);
            geocodeTiming.setDuration(System.currentTimeMillis() - geocodeStart);
            geocodeTiming.setSuccess(isGeocodeOk);
        }

        // Taken after the prefetch, so the location duration excludes geocoding time.
        long locateStart = System.currentTimeMillis();

        // On any caught failure resultLocation stays the empty instance from above, so the
        // listener still gets a result, one without a location.
        try {
            resultLocation = LocationClient.getInstance(context).locate(request);
            ubeeTiming.setSuccess(true);
            networkTiming.setSuccess(true);
        } catch (LocationException e) {
            if (SdkConfig.verboseLogging) {
                Log.w(TAG, e.getFormattedMessage());
            }
            ubeeTiming.setSuccess(false);
        } catch (HttpException e) {
            if (SdkConfig.verboseLogging) {
                Log.w(TAG, e.getFormattedMessage());
            }
            networkTiming.setSuccess(false);
        } catch (WrappedException e) {
            throw new RuntimeException(e.getCause());
        } catch (SdkException e) {
            if (SdkConfig.verboseLogging) {
                Log.w(TAG, e.getFormattedMessage());
            }
            ubeeTiming.setSuccess(false);
        } finally {
            ubeeTiming.setEnd(System.currentTimeMillis());
            ubeeTiming.setDuration(System.currentTimeMillis() - locateStart);
        }

        if (SdkConfig.verboseLogging) {
            Log.i(TAG, String.format(Locale.US, "Location Request duration: %dms. Geocode duration: %dms. Has: Location(%b)", ubeeTiming.getDuration(), geocodeTiming.getDuration(), resultLocation.hasLocation()));
        }

        if (SdkConfig.verboseLogging && resultLocation.hasLocation()) {
            Log.d(TAG, "Location Resulted ok: " + resultLocation.parseToJSON());
        }

        stats.addTiming(geocodeTiming);
        stats.addTiming(ubeeTiming);
        stats.addTiming(networkTiming);

        listener.onLocated(resultLocation, request, stats);
    }
}
