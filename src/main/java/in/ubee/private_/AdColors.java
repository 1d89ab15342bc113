package in.ubee.private_;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Colours of the SDK's full screen ad views.
 */
public class AdColors {

    private AdColors() {
    }

    /** @return the backdrop behind a full screen ad: the platform's dark background */
    public static int getBackgroundColor(Context context) {
        return ContextCompat.getColor(context, android.R.color.background_dark);
    }
}
