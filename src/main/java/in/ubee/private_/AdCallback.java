package in.ubee.private_;

import android.content.Context;

import in.ubee.api.ads.core.AdLoadRequest;
import in.ubee.api.ads.core.AdLoader;
import in.ubee.api.models.AdResponse;

import org.json.JSONObject;

/**
 * AdLoader that turns the server's answer into the ad model of the requested type and hands it
 * over on the main thread.
 */
public abstract class AdCallback extends AdLoader {

    public AdCallback(Context context, AdLoadRequest request) {
        super(context, request);
    }

    /** The ad was received; called on the main thread unless the loader was stopped. */
    public abstract void onAdLoaded(AdResponse response);

    @Override
    protected void handleResponse(JSONObject result, long requestId) throws Throwable {
        final AdResponse ad = ModelParser.parse(result, getAdRequest().getAdType());
        ad.setRequestTime(requestId);

        loadConfig(result);

        post(new Runnable() {
            @Override
            public void run() {
                if (!isStopped()) {
                    onAdLoaded(ad);
                }
            }
        });
    }
}
