/*
 * Holds debug, verbose and testing switches as static fields that start false; each setter
 * overwrites only its own field, and the private constructor keeps the class from being
 * instantiated.
 */
package in.ubee.private_;

/**
 * Build-wide feature switches, set once by SdkConfig for its environment.
 */
public final class FeatureToggles {

    private static boolean debugEnabled;
    private static boolean verboseEnabled;
    private static boolean testingEnabled;

    private FeatureToggles() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setVerboseEnabled(boolean enabled) {
        verboseEnabled = enabled;
    }

    public static void setTestingEnabled(boolean enabled) {
        testingEnabled = enabled;
    }
}
