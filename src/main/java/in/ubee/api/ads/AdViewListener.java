package in.ubee.api.ads;

/**
 * Receives the events of an {@link AdView}; set with {@link AdView#setAdListener}.
 */
public interface AdViewListener {

    /** An ad was loaded and is shown in the view. */
    void onAdViewReady(AdView adView);

    /** The user clicked the ad and its target is being opened. */
    void onAdLeftApplication(AdView adView);

    void onAdError(AdView adView, AdError error);
}
