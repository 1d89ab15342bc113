package in.ubee.private_;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Size of the device screen.
 */
public class ScreenInfo {

    private final DisplayMetrics metrics;

    private ScreenInfo(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public static ScreenInfo get(Context context) {
        return new ScreenInfo(context.getResources().getDisplayMetrics());
    }

    /** @return the screen width in pixels */
    public float getWidth() {
        return metrics.widthPixels;
    }
}
