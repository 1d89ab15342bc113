package in.ubee.private_;

import android.content.SharedPreferences;

/**
 * Saves preference edits in the background.
 */
public final class Prefs {

    private Prefs() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
