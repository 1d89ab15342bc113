package in.ubee.private_;

import android.os.Build;
import android.util.Log;

import in.ubee.api.SdkConfig;

import java.util.Collection;

/**
 * Small checks shared across the SDK.
 */
public final class SdkHelper {

    private static final String TAG = LogTags.forClass(SdkHelper.class);

    /**
     * The oldest Android API level the SDK supports.
     */
    private static final int MIN_SDK_VERSION = 14;

    private SdkHelper() {
    }

    /**
     * True when this device's Android version is one the SDK supports.
     */
    public static boolean isValid() {
        return Build.VERSION.SDK_INT >= MIN_SDK_VERSION;
    }

    public static void logDebug(String message) {
        if (SdkConfig.debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Logs the name of the calling method under tag when verbose logging is on.
     */
    public static void trace(String tag) {
        if (SdkConfig.verboseLogging) {
            // Element 0 is trace itself, element 1 its caller.
            Log.v(tag, new Throwable().getStackTrace()[1].getMethodName());
        }
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Throws NullPointerException("name is null") when value is null, and returns value otherwise.
     */
    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " is null");
        }
        return value;
    }
}
