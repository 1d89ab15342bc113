package in.ubee.private_;

import android.util.Log;

import in.ubee.api.SdkConfig;

/**
 * Messages meant for the app developer, under one fixed tag. Nothing is printed while
 * SdkConfig.isLogEnabled() is false.
 */
public final class ConsoleLogger {

    private static final String TAG = LogTags.forClass(ConsoleLogger.class);

    private ConsoleLogger() {
    }

    public static void error(String message) {
        if (SdkConfig.isLogEnabled()) {
            Log.e(TAG, message);
        }
    }

    public static void error(String message, Throwable error) {
        if (SdkConfig.isLogEnabled()) {
            Log.e(TAG, message, error);
        }
    }

    public static void warn(String message) {
        if (SdkConfig.isLogEnabled()) {
            Log.w(TAG, message);
        }
    }

    public static void info(String message) {
        if (SdkConfig.isLogEnabled()) {
            Log.i(TAG, message);
        }
    }
}
