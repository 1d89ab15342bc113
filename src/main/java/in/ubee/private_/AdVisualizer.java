package in.ubee.private_;

import android.content.Context;
import android.os.Bundle;

import in.ubee.api.models.AdResponse;

/**
 * Records the impression of one shown ad, at most once.
 */
public class AdVisualizer {

    private static final String STATE_VISUALIZED = "in.ubee.AdVisualizer.visualized";

    private final AdResponse ad;
    private boolean visualized;

    public AdVisualizer(AdResponse ad) {
        this.ad = ad;
    }

    /** Records the impression; later calls do nothing. */
    public void visualize(Context context) {
        if (visualized) {
            return;
        }
        visualized = true;
        AnalyticsTracker.getInstance(context).trackImpression(ad.getRequestTime());
    }

    public void saveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_VISUALIZED, visualized);
    }

    /** @param savedState state from saveInstanceState, or null on a first start */
    public void restoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            visualized = savedState.getBoolean(STATE_VISUALIZED, visualized);
        }
    }
}
