package in.ubee.private_;

/**
 * Diagnostics switch, set once by SdkConfig for its environment.
 */
public final class Diagnostics {

    private static boolean enabled;

    private Diagnostics() {
    }

    public static void setEnabled(boolean enabled) {
        Diagnostics.enabled = enabled;
    }
}
