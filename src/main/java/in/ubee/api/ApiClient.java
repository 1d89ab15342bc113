package in.ubee.api;

import android.content.Context;

import in.ubee.api.ads.core.AdLoadRequest;
import in.ubee.api.communication.ApiEndpoints;
import in.ubee.api.communication.Request;
import in.ubee.api.exception.AdvertisementException;
import in.ubee.models.LocationResult;
import in.ubee.private_.ApiCall;
import in.ubee.private_.HttpHeaders;
import in.ubee.private_.HttpRequest;
import in.ubee.private_.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the ads API. Results and errors reach the callback on a background thread, as they
 * come: errors are not mapped.
 */
public class ApiClient {

    private static ApiClient instance;

    private final Context context;

    private ApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    /**
     * Requests one ad; the callback receives the ad JSON.
     */
    public Request requestAd(AdLoadRequest request, ResultCallback<JSONObject> callback) {
        return requestAd(ApiEndpoints.adFor(), request, callback);
    }

    /**
     * Same as requestAd, through the feed endpoint.
     */
    public Request requestAdBackground(AdLoadRequest request, ResultCallback<JSONObject> callback) {
        return requestAd(ApiEndpoints.feed(), request, callback);
    }

    private Request requestAd(HttpRequest httpRequest, final AdLoadRequest adLoadRequest,
                              ResultCallback<JSONObject> callback) {
        return new ApiCall<JSONObject>(context, ApiCall.withAdsToken(context, httpRequest), callback) {
            @Override
            protected JSONObject call() throws Exception {
                byte[] body = buildBody(adLoadRequest).toString().getBytes("UTF-8");
                try {
                    return new JSONObject(new String(request.execute(context, HttpHeaders.getJsonPostHeaders(),
                            body, false, AdvertisementException.ERROR_HANDLER), "UTF-8"));
                } catch (AdvertisementException e) {
                    // The error body may carry a "config" block for AdLoader.
                    e.setExtras(request.getErrorBody());
                    throw e;
                }
            }
        }.start();
    }

    /**
     * The body: the AdRequest's fields, "type", "location" when one is known, and "dev" so that
     * development devices get test ads.
     */
    private JSONObject buildBody(AdLoadRequest request) throws JSONException {
        JSONObject body = request.getAdRequest() == null ? new JSONObject() : request.getAdRequest().parseToJSON();
        body.put("type", request.getAdType().getValue());
        LocationResult location = request.getLocation();
        if (location != null && location.hasLocation()) {
            body.put("location", location.parseToJSON());
        }
        body.put("dev", UbeeOptions.getInstance(context).isDevelopmentEnvironment());
        return body;
    }
}
