/*
 * Holds the one SDK instance and turns each public request into a background call. Every network
 * request builds an HttpRequest from ApiEndpoints and wraps it with the ads or maps token (for
 * locale variants the locale is added first). It then subclasses ApiCall, whose call() runs
 * execute with headers, a cache flag and exception error handlers, parses the bytes, and then
 * start() runs it. Location requests go to LocationTracker in one of three modes; maps go to
 * LocationClient and notification settings go to NotificationAdManager. Every instance member
 * expects init to have run, since getInstance returns null before it.
 */
package in.ubee.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import in.ubee.api.ads.notification.NotificationAdManager;
import in.ubee.api.ads.notification.NotificationAdRequest;
import in.ubee.api.communication.ApiEndpoints;
import in.ubee.api.communication.Request;
import in.ubee.api.exception.AdvertisementException;
import in.ubee.api.exception.InvalidAndroidSDKVersion;
import in.ubee.api.exception.RetailException;
import in.ubee.api.exception.RetailMapException;
import in.ubee.api.exception.UbeeAPIException;
import in.ubee.api.location.LocationClient;
import in.ubee.api.location.OnLocationListener;
import in.ubee.api.models.Ad;
import in.ubee.models.Category;
import in.ubee.models.MapImage;
import in.ubee.models.Retail;
import in.ubee.models.RetailMap;
import in.ubee.models.Store;
import in.ubee.models.exceptions.InvalidMappingException;
import in.ubee.private_.AnalyticsTracker;
import in.ubee.private_.ApiCall;
import in.ubee.private_.CriticalErrorManager;
import in.ubee.private_.HttpHeaders;
import in.ubee.private_.HttpRequest;
import in.ubee.private_.LocaleUtils;
import in.ubee.private_.LocationTracker;
import in.ubee.private_.ResultCallback;
import in.ubee.private_.SdkHelper;
import in.ubee.private_.SdkException;
import in.ubee.private_.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK instance behind {@link Ubee}. Requests run in the background and hand their result or
 * their unmapped error to the callback on a background thread.
 */
public class UbeeSdk {

    /**
     * Only init sets this field, and once set it never changes.
     */
    private static UbeeSdk instance;

    /**
     * This is the application context that init passes in. It is used by every request that takes
     * no context argument.
     */
    private final Context context;

    private UbeeSdk(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call: sizes the response cache, starts the upload of
     * stored errors and analytics, and restores the notification ad alarm. Later calls change
     * nothing.
     */
    public static synchronized void init(Context context, UbeeOptions options) throws UbeeAPIException {
        // The version check runs on every init call, even after the instance exists, so an
        // unsupported device always gets the exception.
        if (!SdkHelper.isValid()) {
            throw new InvalidAndroidSDKVersion("This Android version is not supported");
        }
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            // With null options the shared UbeeOptions is used. The cache is sized before any
            // request can run.
            HttpRequest.setCacheSize((options != null ? options : UbeeOptions.getInstance(appContext)).getCacheSize());
            instance = new UbeeSdk(appContext);
            // These three starts sit inside the null check, so they run once per process.
            CriticalErrorManager.start(appContext, null);
            AnalyticsTracker.start(appContext, null);
            NotificationAdManager.getInstance(appContext).ensureAlarm(appContext);
        }
    }

    /**
     * @return the instance, or null before init
     */
    public static synchronized UbeeSdk getInstance(Context context) {
        // The context argument is ignored; the shared instance, or null, is returned.
        return instance;
    }

    /**
     * The three notification methods use the context they are given, not the stored one, and only
     * to reach the manager.
     */
    public void setNotificationAdEnabled(Context context, boolean enabled) {
        NotificationAdManager.getInstance(context).setEnabled(context, enabled);
    }

    public void setNotificationAdRequest(Context context, NotificationAdRequest request) {
        NotificationAdManager.getInstance(context).applySettings(request);
    }

    public boolean isNotificationAdEnabled(Context context) {
        return NotificationAdManager.getInstance(context).isEnabled();
    }

    /**
     * A locale the helper cannot encode throws SdkException here on the caller's thread, before
     * any request starts.
     */
    public void requestAdsCategories(Context context, Locale locale, ResultCallback<List<Category>> callback)
            throws SdkException {
        // The locale is added before the token is, because withLocale builds a new request from
        // the URL alone.
        new ApiCall<List<Category>>(context, ApiCall.withAdsToken(context, withLocale(ApiEndpoints.categories(), locale)), callback) {
            @Override
            protected List<Category> call() throws Exception {
                // The response is read as UTF-8 JSON array text. The false argument turns off the
                // response cache, which is the same slot requestMapImage fills with cacheEnabled.
                return Category.parseListFromJSONArray(new JSONArray(new String(request.execute(context,
                        HttpHeaders.getJsonHeaders(), null, false, AdvertisementException.ERROR_HANDLER), "UTF-8")));
            }
        }.start();
    }

    /**
     * Unlike the ads calls, this one uses the maps token and the retail error handler.
     */
    public void requestRetails(ResultCallback<List<Retail>> callback) {
        new ApiCall<List<Retail>>(context, ApiCall.withMapsToken(context, ApiEndpoints.retails()), callback) {
            @Override
            protected List<Retail> call() throws Exception {
                return Retail.parseList(new JSONArray(new String(request.execute(context,
                        HttpHeaders.getJsonHeaders(), null, false, RetailException.ERROR_HANDLER), "UTF-8")));
            }
        }.start();
    }

    /**
     * Requests up to count retails nearest the user that take the ad's offer, from the URL
     * template the ad carries.
     */
    public void requestNearestRetailsByOffer(Ad ad, double userLatitude, double userLongitude, int count,
                                             ResultCallback<List<Retail>> callback) {
        // A null ad and an ad with no retails URL both end in the same failure.
        String template = ad == null ? null : ad.getData().getRetailsUrl();
        if (template == null) {
            // The three checks report failure straight away on the caller's thread, in this order:
            // template, then count, then coordinates. No request is made.
            callback.onFailure(new UbeeAPIException("The ad has no retails to search"));
        } else if (count <= 0) {
            callback.onFailure(new UbeeAPIException("The count must be positive"));
        } else if (Math.abs(userLatitude) > 90 || Math.abs(userLongitude) > 180) {
            callback.onFailure(new UbeeAPIException("Invalid user coordinates"));
        } else {
            HttpRequest request = ApiEndpoints.searchRetails(template, userLatitude, userLongitude, count);
            new ApiCall<List<Retail>>(context, ApiCall.withAdsToken(context, request), callback) {
                @Override
                protected List<Retail> call() throws Exception {
                    return Retail.parseList(new JSONArray(new String(request.execute(context,
                            HttpHeaders.getJsonHeaders(), null, false, AdvertisementException.ERROR_HANDLER), "UTF-8")));
                }
            }.start();
        }
    }

    /**
     * Full image and thumbnail differ only in their endpoint. Both use the maps token and go
     * through requestImage.
     */
    public Request requestRetailImage(String retailId, boolean cacheEnabled, ResultCallback<Bitmap> callback) {
        return requestImage(ApiCall.withMapsToken(context, ApiEndpoints.retailImage(retailId)), cacheEnabled, callback);
    }

    public Request requestRetailImageThumbnail(String retailId, boolean cacheEnabled, ResultCallback<Bitmap> callback) {
        return requestImage(ApiCall.withMapsToken(context, ApiEndpoints.retailThumb(retailId)), cacheEnabled, callback);
    }

    public Request requestMaps(String retailId, ResultCallback<List<RetailMap>> callback) {
        return LocationClient.getInstance(context).requestRetailMaps(retailId, callback);
    }

    /**
     * Gets the SVG of a retail map. An SVG that does not parse fails with
     * MapInvalidImageException.
     */
    public Request requestMapImage(String retailId, String mapId, final boolean cacheEnabled,
                                   ResultCallback<MapImage> callback) {
        // For the SVG, map errors are handled first and then retail errors; any content type is
        // accepted, and the raw bytes go to MapImage.
        HttpRequest request = ApiCall.withMapsToken(context, ApiEndpoints.retailMapImageSvg(retailId, mapId));
        return new ApiCall<MapImage>(context, request, callback) {
            @Override
            protected MapImage call() throws Exception {
                return new MapImage(request.execute(context, HttpHeaders.getAnyHeaders(), null, cacheEnabled,
                        RetailMapException.ERROR_HANDLER, RetailException.ERROR_HANDLER));
            }
        }.start();
    }

    public Request requestStores(String retailId, Locale locale, ResultCallback<List<Store>> callback)
            throws SdkException {
        // The stores come from the retail's areas endpoint, localized when a locale is given.
        HttpRequest request = ApiCall.withMapsToken(context, withLocale(ApiEndpoints.retailAreas(retailId), locale));
        return new ApiCall<List<Store>>(context, request, callback) {
            @Override
            protected List<Store> call() throws Exception {
                return Store.parseList(new JSONArray(new String(request.execute(context,
                        HttpHeaders.getJsonHeaders(), null, false, RetailException.ERROR_HANDLER), "UTF-8")));
            }
        }.start();
    }

    /**
     * The four location methods differ only in the tracker mode they pass: MAPS, ACTIVE or SINGLE.
     * The same listener object given to unregister is what removeListener removes.
     */
    public void requestLocationOnMaps(Context context, OnLocationListener callback) {
        LocationTracker.getInstance(context).addListener(callback, LocationTracker.Mode.MAPS, true);
    }

    public void registerLocationCallback(Context context, OnLocationListener callback) {
        LocationTracker.getInstance(context).addListener(callback, LocationTracker.Mode.ACTIVE, true);
    }

    public void unregisterLocationCallback(Context context, OnLocationListener callback) {
        LocationTracker.getInstance(context).removeListener(callback);
    }

    public void requestLocation(Context context, OnLocationListener callback) {
        LocationTracker.getInstance(context).addListener(callback, LocationTracker.Mode.SINGLE, true);
    }

    /**
     * Loads an image from an absolute URL, without authorization, through the cache.
     */
    public void loadImage(String url, ResultCallback<Bitmap> callback) {
        // The URL is not wrapped with any token, and its response is always cached.
        requestImage(HttpRequest.get(url), true, callback);
    }

    /**
     * Retail images and loadImage both come through here, so the retail error handler also covers
     * plain URL loads.
     */
    private Request requestImage(HttpRequest request, final boolean cacheEnabled, ResultCallback<Bitmap> callback) {
        return new ApiCall<Bitmap>(context, request, callback) {
            @Override
            protected Bitmap call() throws Exception {
                byte[] image = request.execute(context, HttpHeaders.getAnyHeaders(), null, cacheEnabled,
                        RetailException.ERROR_HANDLER);
                // BitmapFactory returns null for bytes it cannot decode. That null becomes an
                // InvalidMappingException, so the callback gets a failure and never a null bitmap.
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap == null) {
                    throw new InvalidMappingException("The image could not be decoded");
                }
                return bitmap;
            }
        }.start();
    }

    /**
     * @return request with "?locale=" added, or request itself for a null locale
     */
    private static HttpRequest withLocale(HttpRequest request, Locale locale) throws SdkException {
        // A null locale keeps the original request, with its URL unchanged.
        if (locale == null) {
            return request;
        }
        HashMap<String, Object> query = new HashMap<>();
        query.put("locale", LocaleUtils.localeToString(locale));
        try {
            // Only the URL is carried into the new GET request, with the locale string added as
            // the query parameter "locale".
            return HttpRequest.get(UrlBuilder.toQueryString(request.getUrl(), query));
        } catch (JSONException | UnsupportedEncodingException e) {
            // Failures in building the query reach the caller as one InvalidMappingException, with
            // the cause kept.
            throw new InvalidMappingException("Invalid locale", e);
        }
    }
}
