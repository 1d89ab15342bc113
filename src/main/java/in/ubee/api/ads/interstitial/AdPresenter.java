package in.ubee.api.ads.interstitial;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Shows one ad full screen inside AdActivity.
 */
public interface AdPresenter {

    /** @return the view AdActivity uses as its content */
    ViewGroup createView();

    /** Called when the activity is destroyed. */
    void destroy();

    void saveInstanceState(Bundle outState);

    /** @param savedState the state saved before, or null on a first start */
    void restoreInstanceState(Bundle savedState);
}
