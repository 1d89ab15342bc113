/*
 * Exposes the SDK as static calls that each look up the shared UbeeSdk instance and forward their
 * arguments to it. init is the only method that creates that instance; every other method goes
 * through ubee(), which throws when UbeeSdk.getInstance returns null, so init has to run before
 * them. The asynchronous request methods wrap the caller's listener in a ResultCallback. Its
 * success and failure branches are reposted through TaskScheduler, and a synchronous SdkException
 * is reposted the same way. The error is converted by ExceptionMapping inside the posted task.
 * Methods that return Request hand back the handle from the instance, or null when starting the
 * request threw. The settings and location methods either pass any Throwable to ExceptionMapping
 * and discard the result, or only log it.
 */
package in.ubee.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.support.annotation.NonNull;

import in.ubee.api.ads.notification.NotificationAdRequest;
import in.ubee.api.communication.Request;
import in.ubee.api.communication.listeners.CategoriesRequestListener;
import in.ubee.api.communication.listeners.ImageRequestListener;
import in.ubee.api.communication.listeners.RetailDataUploadListener;
import in.ubee.api.communication.listeners.RetailMapImageRequestListener;
import in.ubee.api.communication.listeners.RetailMapsRequestListener;
import in.ubee.api.communication.listeners.RetailsRequestListener;
import in.ubee.api.communication.listeners.StoresRequestListener;
import in.ubee.api.exception.UbeeAPIException;
import in.ubee.api.exception.util.ExceptionMapping;
import in.ubee.api.location.OnLocationListener;
import in.ubee.api.models.Ad;
import in.ubee.models.Category;
import in.ubee.models.Retail;
import in.ubee.models.RetailMap;
import in.ubee.models.Store;
import in.ubee.models.MapImage;
import in.ubee.private_.RetailDataUploader;
import in.ubee.private_.ConsoleLogger;
import in.ubee.private_.ResultCallback;
import in.ubee.private_.SdkException;
import in.ubee.private_.TaskScheduler;

import java.util.List;
import java.util.Locale;

/**
 * Static entry point of the SDK. Every method except init first resolves the instance through
 * ubee(), so a call made before init fails there and is handled by that method's own catch block.
 */
public final class Ubee {

    /**
     * The private constructor means no instance can be created from outside, so the class serves
     * only as a holder for its static methods.
     */
    private Ubee() {
    }

    /**
     * Any throwable from initialization disables the SDK module before it is passed to
     * ExceptionMapping. Because of that order, the SDK is switched off whatever the mapping call
     * then does.
     */
    public static void init(@NonNull Context context, UbeeOptions options) {
        try {
            // init never calls ubee(), so it is the only method here that can run while
            // UbeeSdk.getInstance still returns null. The other methods depend on that lookup
            // returning non-null afterwards.
            UbeeSdk.init(context, options);
        } catch (Throwable t) {
            // Disabling SDK makes isActive() false for every Module, because each module also
            // checks SDK's flag.
            SdkConfig.Module.SDK.disable();
            // The mapping's return value is discarded. Init therefore returns normally after a
            // failure, unless parseException itself throws.
            ExceptionMapping.parseException(t);
        }
    }

    /**
     * Any Throwable, whether from the lookup before init or from the setter, goes to
     * ExceptionMapping, and its result is dropped. The caller gets no sign of failure unless
     * parseException throws.
     */
    public static void setNotificationAdEnabled(Context context, boolean enabled) {
        try {
            ubee(context).setNotificationAdEnabled(context, enabled);
        } catch (Throwable t) {
            ExceptionMapping.parseException(t);
        }
    }

    /**
     * Handled exactly like setNotificationAdEnabled. The request and context are forwarded to the
     * instance as given, and any Throwable is mapped and then dropped.
     */
    public static void setNotificationAdRequest(Context context, NotificationAdRequest request) {
        try {
            ubee(context).setNotificationAdRequest(context, request);
        } catch (Throwable t) {
            ExceptionMapping.parseException(t);
        }
    }

    public static boolean isNotificationAdEnabled(Context context) {
        try {
            return ubee(context).isNotificationAdEnabled(context);
        } catch (Throwable t) {
            ExceptionMapping.parseException(t);
        }

        // Reached only after the call above threw and the mapping returned. An uninitialized SDK
        // therefore reads as ads disabled.
        return false;
    }

    /**
     * The listener is captured by the posted runnables and dereferenced there without a null
     * check. It must be non-null for every outcome, including a failure raised before any request
     * is made.
     */
    public static void requestAdsCategories(Context context,
                                            Locale locale,
                                            final CategoriesRequestListener listener) {
        try {
            // Neither outcome is handed to the listener directly. Both success and failure are
            // posted through TaskScheduler and run as queued tasks rather than on this call's
            // stack.
            ubee(context).requestAdsCategories(context, locale, new ResultCallback<List<Category>>() {
                @Override
                public void onSuccess(final List<Category> result) {
                    // The result is passed through unchanged, so an empty list, or a null one from
                    // the instance, reaches onRequestFinished as it is.
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFinished(result);
                        }
                    });
                }

                @Override
                public void onFailure(final SdkException error) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            // ExceptionMapping runs when the posted task runs, not when onFailure
                            // is called. The listener receives whatever object parseException
                            // returns for this error.
                            listener.onRequestFailed(ExceptionMapping.parseException(error));
                        }
                    });
                }
            });
        } catch (final SdkException e) {
            // Only SdkException is caught here. A synchronous failure of that kind is posted like
            // an asynchronous one, so the listener sees a single delivery path. Any other
            // exception from the lookup or the call escapes to the caller.
            TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestFailed(ExceptionMapping.parseException(e));
                }
            });
        }
    }

    /**
     * Same delivery contract as requestAdsCategories: results and failures reach the listener only
     * through TaskScheduler.post.
     */
    public static void requestRetails(Context context, final RetailsRequestListener listener) {
        try {
            // A new callback is created for each call and holds only this call's listener, so
            // concurrent requests each report to their own listener and share no state here.
            ubee(context).requestRetails(new ResultCallback<List<Retail>>() {
                @Override
                public void onSuccess(final List<Retail> result) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFinished(result);
                        }
                    });
                }

                @Override
                public void onFailure(final SdkException error) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFailed(ExceptionMapping.parseException(error));
                        }
                    });
                }
            });
        } catch (final SdkException e) {
            TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestFailed(ExceptionMapping.parseException(e));
                }
            });
        }
    }

    /**
     * The coordinates and count are passed through unchecked. Any validation happens further down,
     * not here.
     */
    public static void requestNearestRetailsByOffer(Context context,
                                                    Ad ad,
                                                    double userLatitude,
                                                    double userLongitude,
                                                    int count,
                                                    final RetailsRequestListener listener) {
        try {
            // For example, an Ad, coordinates 10.5 and -20.25 and count 5 reach the instance
            // exactly as passed. On success the returned list is posted to onRequestFinished, and
            // on failure the mapped error is posted to onRequestFailed.
            ubee(context).requestNearestRetailsByOffer(ad, userLatitude, userLongitude, count, new ResultCallback<List<Retail>>() {
                @Override
                public void onSuccess(final List<Retail> result) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFinished(result);
                        }
                    });
                }

                @Override
                public void onFailure(final SdkException error) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFailed(ExceptionMapping.parseException(error));
                        }
                    });
                }
            });
        } catch (final SdkException e) {
            TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestFailed(ExceptionMapping.parseException(e));
                }
            });
        }
    }

    /**
     * Convenience overload with caching enabled.
     */
    public static Request requestRetailImage(Context context,
                                             String retailId,
                                             ImageRequestListener listener) {
        return requestRetailImage(context, retailId, true, listener);
    }

    public static Request requestRetailImage(Context context,
                                             String retailId,
                                             boolean cacheEnabled,
                                             final ImageRequestListener listener) {
        // Stays null when starting the request throws. The listener still receives
        // onRequestFailed, so callers must null-check the returned Request.
        Request request = null;

        try {
            // Even if the instance invokes this callback before it returns, the listener is
            // reached only through a posted task. The assignment to request is never skipped
            // because of delivery.
            request = ubee(context).requestRetailImage(retailId, cacheEnabled, new ResultCallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap result) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFinished(result);
                        }
                    });
                }

                @Override
                public void onFailure(final SdkException error) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFailed(ExceptionMapping.parseException(error));
                        }
                    });
                }
            });
        } catch (final SdkException e) {
            TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestFailed(ExceptionMapping.parseException(e));
                }
            });
        }

        // The value is either the handle from the instance or null. Null means the SdkException
        // branch ran and onRequestFailed has been posted.
        return request;
    }

    /**
     * Delegates to the four-argument requestRetailImageThumbnail with caching enabled.
     */
    public static Request requestRetailImageThumbNail(Context context,
                                                      String retailId,
                                                      ImageRequestListener updateCallback) {
        // The two overloads are spelled differently, requestRetailImageThumbNail and
        // requestRetailImageThumbnail, and are separate public methods. A caller using the
        // three-argument spelling always gets the cached variant.
        return requestRetailImageThumbnail(context, retailId, true, updateCallback);
    }

    public static Request requestRetailImageThumbnail(Context context,
                                                      String retailId,
                                                      boolean cacheEnabled,
                                                      final ImageRequestListener listener) {
        // Null when the request could not be started. In that case the failure reaches the
        // listener through TaskScheduler.
        Request request = null;

        try {
            // cacheEnabled is forwarded unchanged. Apart from the instance method called, this
            // path is the same as requestRetailImage, including posting both outcomes.
            request = ubee(context).requestRetailImageThumbnail(retailId, cacheEnabled, new ResultCallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap result) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFinished(result);
                        }
                    });
                }

                @Override
                public void onFailure(final SdkException error) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFailed(ExceptionMapping.parseException(error));
                        }
                    });
                }
            });
        } catch (final SdkException e) {
            TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestFailed(ExceptionMapping.parseException(e));
                }
            });
        }

        return request;
    }

    /**
     * Same null-return and posted-callback contract as the image requests.
     */
    public static Request requestMaps(Context context,
                                      String retailId,
                                      final RetailMapsRequestListener listener) throws UbeeAPIException {
        // request stays null until the instance call returns a handle. Any failure before that
        // leaves it null for the return below.
        Request request = null;

        try {
            // retailId is forwarded unchanged. On success the list of maps is posted to the
            // listener without being copied or filtered here.
            request = ubee(context).requestMaps(retailId, new ResultCallback<List<RetailMap>>() {
                @Override
                public void onSuccess(final List<RetailMap> result) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFinished(result);
                        }
                    });
                }

                @Override
                public void onFailure(final SdkException error) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFailed(ExceptionMapping.parseException(error));
                        }
                    });
                }
            });
        } catch (final SdkException e) {
            TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestFailed(ExceptionMapping.parseException(e));
                }
            });
        }

        return request;
    }

    /**
     * Convenience overload with caching enabled.
     */
    public static Request requestMapImage(Context context,
                                          String retailId,
                                          String mapId,
                                          RetailMapImageRequestListener listener) {
        return requestMapImage(context, retailId, mapId, true, listener);
    }

    public static Request requestMapImage(Context context,
                                          String retailId,
                                          String mapId,
                                          boolean cacheEnabled,
                                          final RetailMapImageRequestListener listener) {
        Request request = null;

        try {
            // Both ids are forwarded in the order retailId, mapId, with the chosen cache flag. On
            // success the listener gets a MapImage rather than a Bitmap.
            request = ubee(context).requestMapImage(retailId, mapId, cacheEnabled, new ResultCallback<MapImage>() {
                @Override
                public void onSuccess(final MapImage result) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFinished(result);
                        }
                    });
                }

                @Override
                public void onFailure(final SdkException error) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFailed(ExceptionMapping.parseException(error));
                        }
                    });
                }
            });
        } catch (final SdkException e) {
            TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestFailed(ExceptionMapping.parseException(e));
                }
            });
        }

        return request;
    }

    /**
     * Same null-return and posted-callback contract as the other request methods. The locale is
     * forwarded unchanged.
     */
    public static Request requestStores(Context context,
                                        String retailId,
                                        Locale locale,
                                        final StoresRequestListener listener) {
        Request request = null;

        try {
            // retailId and locale are both forwarded unchanged. Any locale handling, including a
            // null locale, is left to the instance.
            request = ubee(context).requestStores(retailId, locale, new ResultCallback<List<Store>>() {
                @Override
                public void onSuccess(final List<Store> result) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFinished(result);
                        }
                    });
                }

                @Override
                public void onFailure(final SdkException error) {
                    TaskScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestFailed(ExceptionMapping.parseException(error));
                        }
                    });
                }
            });
        } catch (final SdkException e) {
            TaskScheduler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestFailed(ExceptionMapping.parseException(e));
                }
            });
        }


        // Null here means the SdkException branch posted a failure, so no Request exists to cancel
        // or track.
        return request;
    }

    /**
     * Errors go to ExceptionMapping. This method itself never reports anything to the callback.
     */
    public static void requestLocationOnMaps(Context context, OnLocationListener callback) throws UbeeAPIException {
        try {
            // The callback goes to the instance together with the context. Whether and when it
            // fires is decided there, not in this wrapper.
            ubee(context).requestLocationOnMaps(context, callback);
        } catch (Throwable t) {
            ExceptionMapping.parseException(t);
        }
    }

    /**
     * Unlike the request methods, a failure here is only logged and is never passed to
     * ExceptionMapping.
     */
    public static void registerLocationCallback(Context context, OnLocationListener callback) {
        try {
            ubee(context).registerLocationCallback(context, callback);
        } catch (Throwable t) {
            // The throwable's formatted message is written through ConsoleLogger and nothing is
            // rethrown. A call made before init therefore only leaves a log entry.
            ConsoleLogger.error(SdkException.getFormattedMessage(t));
        }
    }

    /**
     * Failures are only logged, the same as in registerLocationCallback.
     */
    public static void unregisterLocationCallback(Context context, OnLocationListener callback) {
        try {
            ubee(context).unregisterLocationCallback(context, callback);
        } catch (Throwable t) {
            ConsoleLogger.error(SdkException.getFormattedMessage(t));
        }
    }

    public static void requestLocation(Context context, OnLocationListener callback) {
        try {
            // Handled like requestLocationOnMaps: any Throwable is mapped and its result dropped.
            // Unlike that method, this one declares no throws clause.
            ubee(context).requestLocation(context, callback);
        } catch (Throwable t) {
            ExceptionMapping.parseException(t);
        }
    }

    /**
     * label, address and callback go unchanged to RetailDataUploader.upload together with the
     * context. The instance lookup serves only as a check that init has run.
     */
    public static void uploadRetailData(Context context, String label, Address address, RetailDataUploadListener callback) {
        try {
            // Fails when the API has not been initialized.
            ubee(context);
            // The upload runs only if the lookup above returned. The instance it returned is not
            // used.
            RetailDataUploader.upload(context,label, address, callback);
        } catch (Throwable t) {
            // The not-initialized case and any exception thrown synchronously by the upload both
            // end here. This method never notifies the callback about them.
            ExceptionMapping.parseException(t);
        }
    }

    /**
     * Returns the instance from UbeeSdk.getInstance. Throws UbeeAPIException when getInstance
     * returns null.
     */
    private static UbeeSdk ubee(Context context) throws UbeeAPIException {
        // The context is passed to getInstance on every call. The wrapper keeps no reference to
        // the instance, so each public method looks it up again.
        UbeeSdk sdk = UbeeSdk.getInstance(context);

        if (sdk != null) {
            return sdk;
        }

        // Every null lookup ends here. Callers reach their catch path with this exception instead
        // of failing later when a method is invoked on a null instance.
        throw new UbeeAPIException("The API was not initialized. You must call the init method first");
    }
}
