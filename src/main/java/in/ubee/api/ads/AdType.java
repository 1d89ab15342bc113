package in.ubee.api.ads;

import android.content.Context;
import android.view.ViewGroup;

import in.ubee.private_.ScreenInfo;

/**
 * Kinds of ad an AdView or the notification service can request. The value is the name sent to
 * the server ("type") and stored in analytics.
 */
public enum AdType {

    BANNER(0, "banner", 320, 50),
    TABLET_BANNER(1, "tablet_banner", 728, 90),
    /** A banner that takes the largest banner size fitting the screen width. */
    SMART_BANNER(2, "smart_banner", 0, 0),
    NATIVE_SMALL(100, "native_small", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
    NATIVE_MEDIUM(101, "native_medium", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
    NATIVE_LARGE(102, "native_large", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
    /** Not available as an XML attribute; requested by the notification ad service. */
    NOTIFICATION(-1, "notification", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
    /** Not available as an XML attribute; requested by InterstitialManager and shown full screen. */
    INTERSTITIAL(-1, "interstitial", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private final int attr;
    private final String value;
    /** Size in dp, or a LayoutParams constant (negative) for types without a fixed size. */
    private final int width;
    private final int height;

    AdType(int attr, String value, int width, int height) {
        this.attr = attr;
        this.value = value;
        this.width = width;
        this.height = height;
    }

    /**
     * @param attr value of the ubAdType XML attribute
     * @return the matching type, or null for -1 (attribute absent) and unknown values
     */
    public static AdType getByAttr(int attr) {
        for (AdType type : values()) {
            if (type.attr == attr && attr >= 0) {
                return type;
            }
        }
        return null;
    }

    /**
     * SMART_BANNER resolves to TABLET_BANNER when the screen is at least as wide as a tablet
     * banner, else to BANNER. Every other type is its own functional type.
     */
    public AdType getFunctionalAdType(Context context) {
        if (this != SMART_BANNER) {
            return this;
        }
        return ScreenInfo.get(context).getWidth() >= TABLET_BANNER.getWidthPx(context) ? TABLET_BANNER : BANNER;
    }

    public int getWidthPx(Context context) {
        if (this == SMART_BANNER) {
            return getFunctionalAdType(context).getWidthPx(context);
        }
        return toPx(context, width);
    }

    public int getHeightPx(Context context) {
        if (this == SMART_BANNER) {
            return getFunctionalAdType(context).getHeightPx(context);
        }
        return toPx(context, height);
    }

    private static int toPx(Context context, int dp) {
        if (dp < 0) {
            return dp;
        }
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public String getValue() {
        return value;
    }

    public boolean isNotification() {
        return this == NOTIFICATION;
    }
}
