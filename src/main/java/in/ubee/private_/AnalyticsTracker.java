/*
 * Records ad analytics through a process-wide singleton that fronts an AnalyticsDatabase.
 * createAnalyticRecord inserts a row synchronously and returns its id. The set and track methods
 * build ContentValues and hand them to TaskScheduler, which writes them later under that id,
 * either as row columns or as per-key event rows. Each recording method does nothing while the
 * ADS_ANALYTICS module is inactive. start replaces any earlier RuntimeConfig task with one that
 * uploads the stored records through UploadManager. Failures are reported to CriticalErrorManager
 * under that module.
 */
package in.ubee.private_;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import in.ubee.api.SdkConfig.Module;
import in.ubee.api.ads.AdError;
import in.ubee.api.exception.UbeeAPIException;

public class AnalyticsTracker implements Thread.UncaughtExceptionHandler {

    private static final String logTag = LogTags.forClass(AnalyticsTracker.class);

    /**
     * Holds the application context, not the caller's, for the life of the singleton.
     */
    private Context appContext;
    private static AnalyticsTracker instance;
    private AnalyticsDatabase analyticsDatabase;
    /**
     * The current upload task; each call to start cancels it and replaces it.
     */
    private RuntimeConfig adsAnalyticsTask;

    /**
     * The context is used only on the first call; later calls return the existing instance.
     */
    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null)
            instance = new AnalyticsTracker(context);

        return instance;
    }

    private AnalyticsTracker(@NonNull Context context) {

        // The tracker is the database's exception handler, so database failures reach
        // uncaughtException below.
        analyticsDatabase = new AnalyticsDatabase(context, this);
        appContext = context.getApplicationContext();
    }

    public static synchronized void start(final Context context, final ResultCallback<Void> resultCallback) {

        final AnalyticsTracker tracker = getInstance(context);

        // The old task is cancelled before the module check, so calling start while the module is
        // off still stops earlier uploads.
        if (tracker.adsAnalyticsTask != null)
            tracker.adsAnalyticsTask.cancel();

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        tracker.adsAnalyticsTask = new RuntimeConfig() {

            @Override
            protected void runTask() {

                // Rechecked at run time because the module can be disabled between start and the
                // task running.
                if (Module.ADS_ANALYTICS.isActive())
                    UploadManager.upload(tracker.appContext, tracker.analyticsDatabase, resultCallback);
            }

            @Override
            protected void onTaskError(Throwable err) {
                CriticalErrorManager.notifyError(logTag, err, Module.ADS_ANALYTICS);
            }
        };

        tracker.adsAnalyticsTask.start(logTag);
    }

    /**
     * Unlike the setters, this writes on the calling thread. It returns -1 when the module is off
     * or the insert fails. Passing that -1 to a setter makes saveAnalytic insert a new row holding
     * only that column.
     */
    public synchronized long createAnalyticRecord() {

        if(!Module.ADS_ANALYTICS.isActive())
            return -1;

        SdkHelper.trace(logTag);

        try {
            return analyticsDatabase.insertAnalytic(appContext);
        }
        catch (Throwable throwable) {
            CriticalErrorManager.notifyError(logTag, throwable, Module.ADS_ANALYTICS);

            return -1;
        }
    }

    public void setAdType(long analyticId, String adType) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        ContentValues contentValues = new ContentValues();

        contentValues.put("ad_type", adType);

        saveValues(analyticId, contentValues);
    }

    public void setRequestAgent(long analyticId, String requestAgent) {

        // An empty request agent is ignored, leaving any earlier value in place.
        if (!Module.ADS_ANALYTICS.isActive() || SdkHelper.isEmpty(requestAgent))
            return;

        ContentValues contentValues = new ContentValues();

        contentValues.put("request_agent", requestAgent);

        saveValues(analyticId, contentValues);
    }

    /**
     * Nothing is written when there is no active network or it is not connecting. The mobile
     * subtype is stored only for TYPE_MOBILE; for other types its column stays null.
     */
    public void setConnectionType(long analyticId) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        try {
            NetworkInfo activeNetwork = NetworkUtils.getActiveNetworkInfo(appContext);

            if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting())
                return;

            ContentValues contentValues = new ContentValues();

            contentValues.put("connection_type", activeNetwork.getType());

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                contentValues.put("mobile_connection_type", activeNetwork.getSubtype());

            saveValues(analyticId, contentValues);
        }
        catch (Throwable throwable) {
            CriticalErrorManager.notifyError(logTag, throwable, Module.ADS_ANALYTICS);
        }
    }

    public void setAdId(long analyticId, String adId) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        ContentValues contentValues = new ContentValues();

        contentValues.put("ad_id", adId);

        saveValues(analyticId, contentValues);
    }

    /**
     * The write runs through TaskScheduler, off the calling thread, and any exception is reported
     * instead of thrown.
     */
    private void saveValues(final long analyticId, final ContentValues contentValues) {

        TaskScheduler.schedule(new Runnable() {

            @Override
            public void run() {
                try {
                    analyticsDatabase.upsertAnalytic(analyticId, contentValues);
                }
                catch (Throwable throwable) {
                    CriticalErrorManager.notifyError(logTag, throwable, Module.ADS_ANALYTICS);
                }
            }
        });
    }

    /**
     * Stored under the key "json", which the JSON errors below share, so duration and error merge
     * into one event row.
     */
    public void trackJsonEvent(long analyticId, long duration) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        saveEvent(analyticId, "json", durationValues(duration));
    }

    public void trackWebViewEvent(long analyticId, long duration) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        saveEvent(analyticId, "webview", durationValues(duration));
    }

    public void trackBackToAppEvent(long analyticId, long duration) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        saveEvent(analyticId, "back_to_app", durationValues(duration));
    }

    public void trackImpression(long analyticId) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        // Stores triggered = 1, which getAnalytics emits as "impression_fired": true.
        saveEvent(analyticId, "impression", triggeredValues(true));
    }

    public void trackClick(long analyticId) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        saveEvent(analyticId, "click", triggeredValues(true));
    }

    /**
     * Error fields and duration go into one ContentValues, so one write covers both.
     */
    public void trackJsonError(long analyticId, AdError adError, Throwable error, long duration) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        ContentValues contentValues = throwableErrorValues(adError, error);

        contentValues.putAll(durationValues(duration));

        saveEvent(analyticId, "json", contentValues);
    }

    public void trackJsonErrorMessage(long analyticId, AdError adError, String errorMessage, long duration) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        ContentValues contentValues = errorValues(adError, errorMessage);

        contentValues.putAll(durationValues(duration));

        saveEvent(analyticId, "json", contentValues);
    }

    /**
     * Unlike errorValues, a null adError leaves ad_error unset, and an empty message is still
     * stored.
     */
    public void trackWebViewError(long analyticId, AdError adError, String errorMessage, long duration) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        ContentValues contentValues = durationValues(duration);

        if (adError != null)
            contentValues.put("ad_error", adError.toString());

        if (errorMessage != null)
            contentValues.put("error_message", errorMessage);

        saveEvent(analyticId, "webview", contentValues);
    }

    /**
     * With a null AdError, errorValues records "Unhandled error" as ad_error.
     */
    public void trackImpressionError(long analyticId, Throwable error) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        saveEvent(analyticId, "impression", throwableErrorValues(null, error));
    }

    public void trackClickError(long analyticId, Throwable error) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        saveEvent(analyticId, "click", throwableErrorValues(null, error));
    }

    public void trackBackToAppError(long analyticId, Throwable error) {

        if (!Module.ADS_ANALYTICS.isActive())
            return;

        saveEvent(analyticId, "back_to_app", throwableErrorValues(null, error));
    }

    /**
     * Passes the key and values to AnalyticsDatabase.saveEvent on the scheduler, which updates any
     * existing row for the same id and key.
     */
    private void saveEvent(final long analyticId, final String eventKey, final ContentValues contentValues) {

        TaskScheduler.schedule(new Runnable() {

            @Override
            public void run() {
                try {

                    analyticsDatabase.saveEvent(analyticId, eventKey, contentValues);
                }
                catch (Throwable throwable) {
                    CriticalErrorManager.notifyError(logTag, throwable, Module.ADS_ANALYTICS);
                }
            }
        });
    }

    private static ContentValues durationValues(long duration) {

        ContentValues timeValues = new ContentValues();
        timeValues.put("duration", duration);

        return timeValues;
    }

    /**
     * ad_error is always set, falling back to "Unhandled error". error_message is added only when
     * the message is non-empty.
     */
    private static ContentValues errorValues(AdError adError, String errorMessage) {

        ContentValues errorValues = new ContentValues();

        if (adError != null)
            errorValues.put("ad_error", adError.toString());
        else
            errorValues.put("ad_error", "Unhandled error");

        if (!SdkHelper.isEmpty(errorMessage))
            errorValues.put("error_message", errorMessage);

        return errorValues;
    }

    private static ContentValues throwableErrorValues(AdError adError, Throwable error) {

        return errorValues(adError, UbeeAPIException.getFormattedMessage(error));
    }

    /**
     * Maps true to 1 and false to 0; only true is passed in this class.
     */
    private static ContentValues triggeredValues(boolean triggered) {

        ContentValues triggeredValues = new ContentValues();

        triggeredValues.put("triggered", triggered ? 1 : 0);

        return triggeredValues;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        CriticalErrorManager.notifyError(logTag, ex, Module.ADS_ANALYTICS);
    }
}
