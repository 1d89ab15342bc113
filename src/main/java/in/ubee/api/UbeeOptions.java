/*
 * Persists SDK options in one private SharedPreferences file: a maps key and secret pair, an ads
 * key and secret pair, a cache size, and a development flag. A process-wide singleton wraps the
 * file. getInstance creates it lazily and reuses it, while newInstance replaces it and wipes the
 * file. Getters read the file on every call, and setters write through Prefs.apply, so all
 * instances observe the same stored values. SdkConfig reads the ads key and the development flag
 * through getInstance.
 */
package in.ubee.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import in.ubee.private_.ConsoleLogger;
import in.ubee.private_.SdkHelper;
import in.ubee.private_.Prefs;

@SuppressLint("CommitPrefEdits")
public final class UbeeOptions {
    /**
     * Every instance uses this one file name, so a fresh singleton sees earlier values unless
     * newInstance clears them.
     */
    private final static String PREFS_NAME = "in.ubee.api.UbeeOptions";
    private final static String PREFS_DEVELOPMENT_ENABLED = "in.ubee.api.UbeeOptios#DEVELOPMENT";
    private final static String PREFS_MAPS_KEY = "in.ubee.api.UbeeOptios#MAPS_KEY";
    private final static String PREFS_MAPS_SECRET = "in.ubee.api.UbeeOptios#MAPS_SECRET";

    private final static String PREFS_ADS_KEY = "in.ubee.api.UbeeOptios#ADS_KEY";
    private final static String PREFS_ADS_SECRET = "in.ubee.api.UbeeOptios#ADS_SECRET";

    private final static String PREFS_CACHE_SIZE = "in.ubee.api.UbeeOptios#CACHE_SIZE";
    /**
     * 10 * 1024 * 1024 = 10485760, returned by getCacheSize when no size has been stored.
     */
    private final static long CACHE_SIZE_DEFAULT = 10 * 1024 * 1024;

    private static UbeeOptions sInstance;
    private final Context mContext;

    /**
     * Wipes every stored key, including the keys, secrets and development flag. Older references
     * read the same file, so they see the cleared values too.
     */
    public static synchronized UbeeOptions newInstance(Context context) {
        sInstance = new UbeeOptions(context, true);
        return sInstance;
    }

    /**
     * The context only matters on first creation; later calls ignore it.
     */
    public static synchronized UbeeOptions getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UbeeOptions(context, false);
        }

        return sInstance;
    }

    private UbeeOptions(Context context, boolean clearPrefs) {
        // Keeps the application context so the long-lived singleton does not hold a shorter-lived
        // Context passed in.
        this.mContext = context.getApplicationContext();

        if (clearPrefs) {
            Prefs.apply(getPrefs().edit().clear());
        }
    }

    public String getMapsKey() {
        return getPrefs().getString(PREFS_MAPS_KEY, null);
    }

    public String getMapsSecret() {
        return getPrefs().getString(PREFS_MAPS_SECRET, null);
    }

    /**
     * Key and secret go in one edit so they are stored together; passing null for either removes
     * that entry.
     */
    public void setMapsKey(String productionKey, String productionSecret) {
        Prefs.apply(getPrefs().edit()
                .putString(PREFS_MAPS_KEY, productionKey)
                .putString(PREFS_MAPS_SECRET, productionSecret));
    }

    public String getAdsKey() {
        return getPrefs().getString(PREFS_ADS_KEY, null);
    }

    public String getAdsSecret() {
        return getPrefs().getString(PREFS_ADS_SECRET, null);
    }

    public void setAdsKey(String productionKey, String productionSecret) {
        Prefs.apply(getPrefs().edit()
                .putString(PREFS_ADS_KEY, productionKey)
                .putString(PREFS_ADS_SECRET, productionSecret));
    }

    public void setCacheSize(long size) {
        Prefs.apply(getPrefs().edit().putLong(PREFS_CACHE_SIZE, size));
    }

    public long getCacheSize() {
        return getPrefs().getLong(PREFS_CACHE_SIZE, CACHE_SIZE_DEFAULT);
    }

    /**
     * Not persisted: this only changes SdkConfig's static flag, which returns to true in a new
     * process.
     */
    public void setLogEnabled(boolean enabled) {
        SdkConfig.setLogEnabled(enabled);
    }

    @Deprecated
    public void setDevelopmentEnvironment(boolean enabled) {
        // Stores the flag as given, without the device-id check that setDevelopmentDevices
        // performs.
        Prefs.apply(getPrefs().edit().putBoolean(PREFS_DEVELOPMENT_ENABLED, enabled));
    }

    public boolean isDevelopmentEnvironment() {
        return getPrefs().getBoolean(PREFS_DEVELOPMENT_ENABLED, false);
    }

    public void setDevelopmentDevices(String... ids) {
        String hashedDeviceId = in.ubee.api.profile.DeviceProfile.getDeviceId(mContext);

        // Without a device id, returns early and leaves any previously stored flag unchanged.
        if (SdkHelper.isEmpty(hashedDeviceId)) {
            return;
        }

        boolean isDevelopmentDevice = false;

        // A null list or no match stores false. For example, ids ("a", "b") with device id "b"
        // stores true.
        if (ids != null) {
            for (String id : ids) {
                if (hashedDeviceId.equals(id)) {
                    isDevelopmentDevice = true;
                    break;
                }
            }
        }

        Prefs.apply(getPrefs().edit().putBoolean(PREFS_DEVELOPMENT_ENABLED, isDevelopmentDevice));

        // Logs this device's id so it can be passed to setDevelopmentDevices.
        if (!isDevelopmentDevice) {
            ConsoleLogger.warn(String.format(
                    "To get test ads on this device, call ubeeOptions.setDevelopmentDevices(\"%s\");",
                    hashedDeviceId));
        }
    }

    /**
     * Fetched on each call rather than cached, so reads always reflect the file's current
     * contents.
     */
    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
