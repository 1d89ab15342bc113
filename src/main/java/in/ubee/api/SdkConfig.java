/*
 * Holds process-wide SDK flags that the static initializer sets once from a fixed environment
 * constant, and exposes read helpers over the stored options. Because environment is PRODUCTION,
 * only the first switch branch runs, turning off debug, verbose and testing toggles and
 * diagnostics. Module tracks per-module enablement, gated by the SDK constant's flag. getAdsKey
 * and isDevelopment read through the UbeeOptions singleton, so they reflect whatever that class
 * last stored.
 */
package in.ubee.api;

import android.content.Context;
import android.support.annotation.Nullable;

import in.ubee.private_.FeatureToggles;
import in.ubee.private_.Diagnostics;
import in.ubee.private_.RuntimeConfig;
import in.ubee.private_.SdkHelper;

public final class SdkConfig {
    /**
     * Fixed in the static block; isProduction treats both PRODUCTION and RELEASE_CANDIDATE as
     * production.
     */
    public static final Environment environment;

    /**
     * Public and non-final, so the values written in the static block are only initial and any
     * caller may overwrite them.
     */
    public static boolean sdkEnabled;
    public static boolean testMode;
    public static boolean networkEnabled;
    public static boolean debugLogging;
    public static boolean strictMode;
    public static boolean verboseLogging;
    public static boolean crashReporting;

    /**
     * Starts true on every process start, since it is not persisted; UbeeOptions.setLogEnabled
     * writes it through setLogEnabled.
     */
    private static boolean logEnabled = true;

    static {
        environment = Environment.PRODUCTION;

        // Every branch enables networking and the SDK and keeps testMode false; they differ only
        // in the debug-related flags and toggles.
        switch (environment) {
            case PRODUCTION: {
                networkEnabled = true;
                testMode = false;
                sdkEnabled = true;
                debugLogging = false;
                strictMode = false;
                verboseLogging = false;
                crashReporting = false;
                FeatureToggles.setDebugEnabled(false);
                FeatureToggles.setVerboseEnabled(false);
                FeatureToggles.setTestingEnabled(false);
                Diagnostics.setEnabled(false);
                break;
            }
            // Same flags as the default branch, but it leaves RuntimeConfig's limits untouched.
            case RELEASE_CANDIDATE: {
                networkEnabled = true;
                testMode = false;
                sdkEnabled = true;
                debugLogging = true;
                strictMode = true;
                verboseLogging = true;
                crashReporting = true;
                FeatureToggles.setDebugEnabled(true);
                FeatureToggles.setVerboseEnabled(true);
                FeatureToggles.setTestingEnabled(true);
                Diagnostics.setEnabled(true);
                break;
            }
            // Covers DEVELOP, STAGING and STAGING_EXTERNAL, and is the only branch that lowers
            // RuntimeConfig's retry and connection limits to 2.
            default: {
                networkEnabled = true;
                testMode = false;
                sdkEnabled = true;
                debugLogging = true;
                strictMode = true;
                verboseLogging = true;
                crashReporting = true;
                RuntimeConfig.retryLimit = 2;
                RuntimeConfig.maxConnections = 2;
                FeatureToggles.setDebugEnabled(true);
                FeatureToggles.setVerboseEnabled(true);
                FeatureToggles.setTestingEnabled(true);
                Diagnostics.setEnabled(true);
                break;
            }
        }
    }

    @Nullable
    public static String getAdsKey(Context context) {
        String key = UbeeOptions.getInstance(context).getAdsKey();
        // A key that SdkHelper.isEmpty rejects comes back as null, so callers only need to handle
        // one absent case.
        if (SdkHelper.isEmpty(key)) {
            key = null;
        }

        return key;
    }

    /**
     * Returns false until setDevelopmentDevices or setDevelopmentEnvironment has stored a value.
     */
    public static boolean isDevelopment(Context context) {
        return UbeeOptions.getInstance(context).isDevelopmentEnvironment();
    }

    public enum Environment {
        DEVELOP,
        STAGING,
        STAGING_EXTERNAL,
        PRODUCTION,
        RELEASE_CANDIDATE
    }
    
    public enum Module {
        SDK,
        ADS,
        LOCATION,
        ADS_ANALYTICS,
        ERROR_UPLOAD,
        INDEPENDENT_MODULES;

        /**
         * Clearing SDK's flag makes every module inactive; for SDK itself this reduces to
         * SDK.enabled.
         */
        public boolean isActive() {
            return enabled && SDK.enabled;
        }

        /**
         * Enum constants are single instances, so this flag is shared by the whole process.
         */
        private boolean enabled = true;

        // Disables the module and reports whether it was active before.
        public boolean tryClaim() {
            // The first call on an active module returns true and clears its flag; later calls
            // return false. Claiming SDK itself deactivates every module.
            if (enabled && SDK.enabled) {
                enabled = false;
                return true;
            }

            return false;
        }

        public void disable() {
            enabled = false;
        }
    }

    /**
     * Returns true for RELEASE_CANDIDATE too, even though that branch turns debug logging on.
     */
    public static boolean isProduction() {
        return environment == Environment.PRODUCTION || environment == Environment.RELEASE_CANDIDATE;
    }

    public static void setLogEnabled(boolean logEnabled) {
        SdkConfig.logEnabled = logEnabled;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
