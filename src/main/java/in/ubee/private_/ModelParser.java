/*
 * Picks the ad model class for an AdType and lets that class read the response body; any type
 * without its own case becomes a DisplayAd.
 */
package in.ubee.private_;

import in.ubee.api.ads.AdType;
import in.ubee.api.ads.interstitial.InterstitialAd;
import in.ubee.api.models.AdResponse;
import in.ubee.api.models.DisplayAd;
import in.ubee.api.models.NativeAd;
import in.ubee.api.models.NotificationAd;
import in.ubee.models.exceptions.InvalidMappingException;

import org.json.JSONObject;

/**
 * Builds the ad model that matches the requested ad type.
 */
public final class ModelParser {

    private ModelParser() {
    }

    public static AdResponse parse(JSONObject body, AdType type) throws InvalidMappingException {
        // Checked first, because a switch on a null enum would throw NullPointerException.
        if (type == null) {
            throw new InvalidMappingException("Missing AdType");
        }
        switch (type) {
            case NOTIFICATION:
                return new NotificationAd(body);
            case INTERSTITIAL:
                return new InterstitialAd(body);
            // The three native sizes share one model, and only the body reaches it.
            case NATIVE_SMALL:
            case NATIVE_MEDIUM:
            case NATIVE_LARGE:
                return new NativeAd(body);
            default:
                return new DisplayAd(body);
        }
    }
}
