package in.ubee.api.ads.core;

import in.ubee.api.ads.AdRequest;
import in.ubee.api.ads.AdType;
import in.ubee.models.LocationResult;

/**
 * Parameters of one ad load: the type wanted, the app's targeting (may be null), the timeout,
 * and the device location AdLoader adds before sending.
 */
public class AdLoadRequest {

    private final AdType adType;
    private final AdRequest adRequest;
    private final int timeoutSeconds;
    private LocationResult location;

    public AdLoadRequest(AdType adType, AdRequest adRequest, int timeoutSeconds) {
        this.adType = adType;
        this.adRequest = adRequest;
        this.timeoutSeconds = timeoutSeconds;
    }

    public AdType getAdType() {
        return adType;
    }

    /** @return the targeting of this load, or null when none was given */
    public AdRequest getAdRequest() {
        return adRequest;
    }

    /** @return the request agent of the targeting, or null */
    public String getRequestAgent() {
        return adRequest == null ? null : adRequest.getRequestAgent();
    }

    /** @return the last known location, or null when none is known */
    public LocationResult getLocation() {
        return location;
    }

    public void setLocation(LocationResult location) {
        this.location = location;
    }

    /**
     * A cached request would fetch ahead of display through the background path. No load in the
     * SDK is made ahead, so every request goes straight to ad_for.
     */
    public boolean isCached() {
        return false;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }
}
