package in.ubee.api.ads.core;

import android.content.Context;
import android.support.annotation.NonNull;

import in.ubee.api.ads.interstitial.InterstitialAd;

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
