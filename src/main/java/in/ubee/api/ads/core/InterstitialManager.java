package in.ubee.api.ads.core;

import android.content.Context;
import android.support.annotation.NonNull;

import in.ubee.api.ads.AdActivity;
import in.ubee.api.ads.AdError;
import in.ubee.api.ads.AdRequest;
import in.ubee.api.ads.AdType;
import in.ubee.api.ads.interstitial.InterstitialAd;
import in.ubee.api.models.AdResponse;
import in.ubee.private_.AdCallback;

/**
 * Keeps a reference to the current interstitial ad.
 */
public final class InterstitialManager {

    /**
     * One shared instance per process holds at most one interstitial; setting a new one replaces
     * the previous. The context is not kept.
     */
    private static InterstitialManager instance;

    private InterstitialAd interstitialAd;

    private InterstitialManager(@NonNull Context context) { }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized InterstitialManager getInstance(Context context){
        if (instance == null) {
            instance = new InterstitialManager(context);
        }
        return instance;
    }

    public void setInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    /**
     * Loads an interstitial ad from the ads server, keeps it here and shows it in AdActivity.
     * When none can be loaded, nothing is shown.
     *
     * @param adRequest the targeting, or null
     */
    public static void requestInterstitialAd(Context context, AdRequest adRequest) {
        final Context appContext = context.getApplicationContext();
        request(new AdCallback(appContext, new AdLoadRequest(AdType.INTERSTITIAL, adRequest, 10)) {
            @Override
            public void onAdLoaded(AdResponse response) {
                getInstance(appContext).setInterstitialAd((InterstitialAd) response);
                AdActivity.startActivityToShowInterstitialAd(appContext);
            }

            @Override
            public void onAdError(AdError error) {
            }
        });
    }

    /**
     * Starts the loader; its result arrives through its own callbacks.
     */
    public static void request(AdLoader adLoader) {
        adLoader.start();
    }

    /**
     * Stopping the loader also cancels its timeout timer through onStop.
     */
    public static void cancelRequest(AdLoader adLoader) {
        adLoader.stop();
    }
}
