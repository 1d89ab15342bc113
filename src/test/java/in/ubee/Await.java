package in.ubee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import in.ubee.api.Ubee;
import in.ubee.api.UbeeOptions;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: the host app's init, and waiting for results the SDK posts to the main thread.
 */
public final class Await {

    private Await() {
    }

    /**
     * Sets the stub server's keys on fresh options and calls Ubee.init, as an app does.
     */
    public static Context initSdk() {
        Context context = RuntimeEnvironment.getApplication();
        UbeeOptions options = UbeeOptions.newInstance(context);
        options.setMapsKey("test-maps-key", "test-maps-secret");
        options.setAdsKey("test-ads-key", "test-ads-secret");
        Ubee.init(context, options);
        return context;
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 seconds.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
