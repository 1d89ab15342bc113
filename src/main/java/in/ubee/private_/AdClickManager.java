package in.ubee.private_;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import in.ubee.api.ads.AdActivity;
import in.ubee.api.ads.core.AdClickInfo;
import in.ubee.api.models.AdResponse;
import in.ubee.api.profile.DeviceProfile;

/**
 * Handles an ad click inside AdActivity: the first resume opens the click target and records the
 * click; the next resume means the user came back, which records the time away and closes.
 */
public class AdClickManager {

    private static final String STATE_CLICK_TIME = "in.ubee.AdClickManager.clickTime";
    private static final String STATE_FINISHED = "in.ubee.AdClickManager.finished";

    private final AdResponse ad;
    private final AdClickInfo adClickInfo;

    /** When the click target was opened (millis), 0 before */
    private long clickTime;
    private boolean finished;

    public AdClickManager(AdResponse ad, AdClickInfo adClickInfo) {
        this.ad = ad;
        this.adClickInfo = adClickInfo;
    }

    /** @param savedInstanceState state from onSaveInstanceState, or null on a first start */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            clickTime = savedInstanceState.getLong(STATE_CLICK_TIME);
            finished = savedInstanceState.getBoolean(STATE_FINISHED);
        }
    }

    /** @return true while there is a click target and the click has not been completed */
    public boolean isValid() {
        return ad != null && adClickInfo != null && !SdkHelper.isEmpty(adClickInfo.getUrl()) && !finished;
    }

    public void onResume(Activity activity) {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);

        if (clickTime == 0) {
            clickTime = System.currentTimeMillis();
            try {
                openClickTarget(activity);
                tracker.trackClick(ad.getRequestTime());
            } catch (Throwable error) {
                tracker.trackClickError(ad.getRequestTime(), error);
                finish(activity);
            }
        } else {
            tracker.trackBackToAppEvent(ad.getRequestTime(), System.currentTimeMillis() - clickTime);
            finish(activity);
        }
    }

    /**
     * Last chance to record the return: when the activity closes after the click target was
     * opened but before the user was seen back, the time away ends now.
     */
    public void onDestroy(Activity activity) {
        if (activity.isFinishing() && clickTime != 0 && !finished) {
            AnalyticsTracker.getInstance(activity).trackBackToAppEvent(ad.getRequestTime(), System.currentTimeMillis() - clickTime);
            finished = true;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(STATE_CLICK_TIME, clickTime);
        outState.putBoolean(STATE_FINISHED, finished);
    }

    /** Opens the URL in the app that handles it, or in AdActivity's web view when none does. */
    private void openClickTarget(Activity activity) {
        String url = adClickInfo.getUrl();
        if (DeviceProfile.hasUrlListener(activity, url)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            AdActivity.startActivityToShowAdContentInWebView(activity, adClickInfo);
        }
    }

    private void finish(Activity activity) {
        finished = true;
        activity.finish();
    }
}
