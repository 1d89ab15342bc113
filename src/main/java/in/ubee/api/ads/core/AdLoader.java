/*
 * Runs one ad request as a BaseTask. start records an analytics entry, rejects a request without
 * an AdType, attaches the last known location, sends the request through ApiClient and arms a
 * timeout timer. Server callbacks act only while the timer reports itself active: a success goes
 * to the subclass's handleResponse, and every failure path records analytics and then funnels into
 * notifyError, which posts onAdError and drops it if the task has been stopped. Ad config found in
 * a response or in an error's extras is delivered through onConfigLoaded, and onStop cancels the
 * timer.
 */
package in.ubee.api.ads.core;

import android.content.Context;
import android.util.Log;

import in.ubee.api.ApiClient;
import in.ubee.api.SdkConfig;
import in.ubee.api.ads.AdError;
import in.ubee.api.ads.AdType;
import in.ubee.api.communication.Request;
import in.ubee.api.exception.AdvertisementException;
import in.ubee.api.exception.AdvertisementRequestException;
import in.ubee.api.exception.AdvertisementsUnavailableException;
import in.ubee.models.LocationResult;
import in.ubee.models.exceptions.InvalidMappingException;
import in.ubee.private_.AnalyticsTracker;
import in.ubee.private_.BaseTask;
import in.ubee.private_.ConsoleLogger;
import in.ubee.private_.CriticalErrorManager;
import in.ubee.private_.InternalErrorException;
import in.ubee.private_.LocationProvider;
import in.ubee.private_.LogTags;
import in.ubee.private_.ConnectivityException;
import in.ubee.private_.RequestTimeoutException;
import in.ubee.private_.ResultCallback;
import in.ubee.private_.SdkException;
import in.ubee.private_.TimeoutTimer;
import in.ubee.private_.UnauthorizedException;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class to create an object that loads the advertisements and ad config files.
 */
public abstract class AdLoader extends BaseTask {

    protected static final String TAG = LogTags.prefixed(AdLoader.class.getSimpleName());

    private Context context;
    private AdLoadRequest adRequest;
    /**
     * Created only if the task is still running when start reaches the request, and null
     * otherwise, which onStop allows for.
     */
    private TimeoutTimer timeoutTimer;

    /**
     * Start time in milliseconds; every tracked event records the time elapsed since then.
     */
    private long requestStartTime;
    private long requestId;
    /**
     * Null until start runs, so the error paths check it before tracking.
     */
    private AnalyticsTracker requestTracker;

    /**
     * Creates a new abstract AdLoader.
     *
     * @param context a Context object from the App
     * @param adRequest the AdRequest
     */
    public AdLoader(final Context context, final AdLoadRequest adRequest) {
        this.context = context;
        this.adRequest = adRequest;
    }

    /**
     * Starts the request and waits for the server's response, bounded by the request timeout.
     */
    @Override
    public void start() {

        try {

            final Context context = getContext();

            // Tracking is set up before validation, so even a missing AdType is recorded against
            // this request id.
            requestStartTime = System.currentTimeMillis();
            requestTracker = AnalyticsTracker.getInstance(context);
            requestId = requestTracker.createAnalyticRecord();

            final AdType type = getAdRequest().getAdType();

            // A request without an AdType fails as REQUEST_INVALID without reaching the server.
            if (type == null) {
                ConsoleLogger.error("AdRequest has failed. Missing AdType");
                onRequestFailed(AdError.REQUEST_INVALID, "Missing AdType");
                return;
            }

            requestTracker.setAdType(requestId, type.getValue());
            requestTracker.setRequestAgent(requestId, adRequest.getRequestAgent());
            requestTracker.setConnectionType(requestId);

            // The location is read from LocationProvider and attached to the request before it is
            // sent.
            final LocationResult location = LocationProvider.getInstance(context).getLastLocation();
            adRequest.setLocation(location);

            // If the task was stopped by now, no request is sent and no error is notified.
            if (!isStopped()) {

                timeoutTimer = new TimeoutTimer();

                final Request request;
                final ResultCallback<JSONObject> callback = new ResultCallback<JSONObject>() {

                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // Responses are handled only while the timer is active; the elapsed
                            // time is tracked before the ad id is recorded and before the subclass
                            // handles the response.
                            if (timeoutTimer.isActive()) {
                                requestTracker.trackJsonEvent(requestId, System.currentTimeMillis() - requestStartTime);

                                if (result.has("id")) {
                                    final String adId = result.getString("id");
                                    requestTracker.setAdId(requestId, adId);
                                }

                                // Any throwable from the subclass goes to reportError. For
                                // example, an org.json JSONException from parsing matches none of
                                // the listed exception types, so it maps to INTERNAL_ERROR and is
                                // sent to CriticalErrorManager.
                                handleResponse(result, requestId);
                            }
                        } catch (Throwable th) {
                            reportError(th);
                        }
                    }

                    @Override
                    public void onFailure(SdkException error) {
                        try {
                            // tries to load config if it was sent in the error.
                            loadConfigFromError(error);

                            // Config is taken from the error before the timer check, so it still
                            // reaches onConfigLoaded after a timeout; the failure itself is mapped
                            // and notified only while the timer is active.
                            if (timeoutTimer.isActive()) {
                                handleFailure(error);
                            }
                        } catch (Throwable th) {
                            reportError(th);
                        }
                    }

                };

                // Cached requests go through ApiClient's background request and others through the
                // regular one; both report to the same callback.
                if (!getAdRequest().isCached()) {
                    request = ApiClient.getInstance(context).requestAd(getAdRequest(), callback);
                } else {
                    request = ApiClient.getInstance(context).requestAdBackground(getAdRequest(), callback);
                }

                // After getTimeoutSeconds seconds the request is cancelled and TIMEOUT is
                // reported, unless the request was never created or has already terminated.
                timeoutTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (request != null && !request.isTerminated()) {
                            request.cancel();
                            onRequestFailed(AdError.TIMEOUT, "Timeout timer fired");
                        }
                    }
                }, getAdRequest().getTimeoutSeconds(), TimeUnit.SECONDS);

            }

        } catch (Throwable th) {
            reportError(th);
        }

    }

    /**
     * Called when the server's response has been received. Clients must implement this method to create the Ad, given the server's response.
     *
     * @param result JSONObject, containing the JSON response with the new Ad unit data returned by the server.
     * @param requestId long, with this request id
     * @throws Throwable
     */
    protected abstract void handleResponse(final JSONObject result, final long requestId) throws Throwable;

    /**
     * Does nothing when the object has no config key; a malformed config throws to the caller.
     */
    protected void loadConfig(JSONObject jsonObject) throws InvalidMappingException, JSONException {

        if (jsonObject.has("config")) {
            onConfigLoaded(new AdConfig(jsonObject.getJSONObject("config")));
        }

    }

    /**
     * Only AdvertisementException extras are inspected. Any failure while building the config is
     * swallowed and logged only with debug logging, so it never blocks the error path.
     */
    private void loadConfigFromError(final Throwable error) {

        try {

            if (error instanceof AdvertisementException) {
                final AdvertisementException advError = (AdvertisementException) error;
                if (advError.getExtras() != null && advError.getExtras().has("config")) {
                    onConfigLoaded(new AdConfig(advError.getExtras().getJSONObject("config")));
                }
            }

        } catch (Throwable e) {
            if(SdkConfig.debugLogging) {
                Log.w(TAG, "AdConfig could not be loaded." + SdkException.getFormattedMessage(e));
            }
        }

    }

    /**
     * Used for failures this class raises itself (missing type, timeout): it records the message
     * with the elapsed time, then notifies.
     */
    private void onRequestFailed(final AdError error, final String message) {

        if (requestTracker != null) {
            requestTracker.trackJsonErrorMessage(requestId, error, message, System.currentTimeMillis() - requestStartTime);
        }

        notifyError(error);

    }

    /**
     * Server failures are mapped to an AdError first, so analytics record the same error the app
     * receives.
     */
    private void handleFailure(final Throwable error) {

        final AdError adError = mapError(context, error);

        if (requestTracker != null) {
            requestTracker.trackJsonError(requestId, adError, error, System.currentTimeMillis() - requestStartTime);
        }

        notifyError(adError);

    }

    /**
     * Unexpected throwables are tracked with no AdError, then mapped through the overridable
     * onError.
     */
    private void reportError(final Throwable error) {

        if (requestTracker != null) {
            requestTracker.trackJsonError(requestId, null, error, System.currentTimeMillis() - requestStartTime);
        }

        onError(error);

    }

    protected void onError(final Throwable error) {
        notifyError(mapError(context, error));
    }

    /**
     * Delivery is posted rather than made directly, and the stopped check runs when the posted
     * task executes, so a stop after an error was queued still suppresses onAdError.
     */
    protected void notifyError(final AdError error) {

        post(new Runnable() {

            @Override
            public void run() {
                if (!isStopped()) {
                    onAdError(error);
                }
            }

        });

    }

    /**
     * This method maps a Throwable in an appropriate AdError.
     *
     * @param context Context
     * @param error Throwable
     * @return AdError
     */
    protected AdError mapError(final Context context, final Throwable error) {

        AdError adError;
        // Notification ad types suppress the timeout and unauthorized console messages; the other
        // branches log the same way either way.
        final boolean logErrorEnabled = !adRequest.getAdType().isNotification();

        // Checks run in order and the first match wins; SdkException comes after the named types,
        // so any of them that subclass it keep their own mapping. Example: a ConnectivityException
        // gives NETWORK_NOT_AVAILABLE with no log, while a Throwable of no listed type gives
        // INTERNAL_ERROR and is reported to CriticalErrorManager.
        if (error instanceof RequestTimeoutException) {
            adError = AdError.TIMEOUT;
            if (logErrorEnabled) {
                ConsoleLogger.info("AdRequest timeout");
            }

        } else if (error instanceof AdvertisementRequestException) {
            adError = AdError.REQUEST_INVALID;
            ConsoleLogger.warn(error.toString());

        } else if (error instanceof ConnectivityException) {
            adError = AdError.NETWORK_NOT_AVAILABLE;

        } else if (error instanceof AdvertisementsUnavailableException) {
            adError = AdError.NO_FILL;

        } else if (error instanceof UnauthorizedException) {
            adError = AdError.UNAUTHORIZED;
            if (logErrorEnabled) {
                ConsoleLogger.warn(SdkException.getFormattedMessage(error));
            }

        } else if (error instanceof InternalErrorException) {
            adError = AdError.INTERNAL_ERROR;
            CriticalErrorManager.notifyErrorWithFlag(TAG, error, SdkConfig.Module.ADS, true);

        } else if (error instanceof SdkException) {
            adError = AdError.INTERNAL_ERROR;
            if(SdkConfig.debugLogging) {
                Log.w(TAG, SdkException.getFormattedMessage(error));
            }
        } else {
            adError = AdError.INTERNAL_ERROR;
            CriticalErrorManager.notifyErrorWithFlag(TAG, error, SdkConfig.Module.ADS, true);
        }

        return adError;

    }

    /**
     * Called when the Ad failed to be created (ie. the request was not successful). Clients must implement this method to handle this situation (ex: show alert message or notify activity).
     */
    public abstract void onAdError(AdError error);

    /**
     * Called when the AdConfig has successfully loaded.
     *
     * @param config AdConfig
     */
    public void onConfigLoaded(AdConfig config) {

    }

    @Override
    protected void onStop() {
        // Null when start never created the timer. Only the timer is cancelled, not an in-flight
        // request; error callbacks are still dropped by notifyError's stopped check.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * @return the AdLoadRequest used for this load
     */
    protected AdLoadRequest getAdRequest() {
        return adRequest;
    }

    /**
     * @return A context object
     */
    protected Context getContext() {
        return context;
    }

}
