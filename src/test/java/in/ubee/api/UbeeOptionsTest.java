/*
 * Checks that settings made on UbeeOptions are read back through getInstance and that newInstance
 * restores the defaults. It also checks how the development device list and the development
 * environment flag drive SdkConfig.isDevelopment and the SDK's log hint. A last test checks that
 * init on an unsupported API level switches every module off and logs why. Log output is read from
 * Robolectric's ShadowLog.
 */
package in.ubee.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import in.ubee.api.SdkConfig.Module;
import in.ubee.api.profile.DeviceProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UbeeOptionsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restore() {
        // The options, the log flag and the SDK module's enabled field outlast a test, so all
        // three are reset after each one. The device test turns logging off, and the failed-init
        // test switches modules off.
        UbeeOptions.newInstance(context);
        SdkConfig.setLogEnabled(true);
        ReflectionHelpers.setField(Module.SDK, "enabled", true);
    }

    private static boolean logged(String text) {
        // True if any captured log message contains text; items with a null message are skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void optionsAreStoredReadBackAndWipedByNewInstance() {
        UbeeOptions options = UbeeOptions.newInstance(context);
        options.setAdsKey("ads-key", "ads-secret");
        options.setCacheSize(2048);
        // getInstance sees the values that were set through the object newInstance returned.
        assertEquals("ads-secret", UbeeOptions.getInstance(context).getAdsSecret());
        assertEquals(2048, UbeeOptions.getInstance(context).getCacheSize());

        UbeeOptions wiped = UbeeOptions.newInstance(context);
        assertNull(wiped.getAdsKey());
        // newInstance drops the keys and restores the default cache size of 10 × 1024 × 1024 =
        // 10485760 bytes.
        assertEquals(10 * 1024 * 1024, wiped.getCacheSize());
    }

    @Test
    public void developmentDevicesSetTheFlagOnlyOnAListedDevice() {
        // Sets an ANDROID_ID so that DeviceProfile.getDeviceId has an id to return.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        String deviceId = DeviceProfile.getDeviceId(context);
        UbeeOptions options = UbeeOptions.newInstance(context);

        // The device is on the list, so development mode is on and no hint is logged.
        options.setDevelopmentDevices("other", deviceId);
        assertTrue(SdkConfig.isDevelopment(context));
        assertFalse(logged(deviceId));

        options.setDevelopmentDevices("other");
        assertFalse(SdkConfig.isDevelopment(context));
        // Off the list, the SDK logs the exact setDevelopmentDevices call that would add this
        // device.
        assertTrue(logged("setDevelopmentDevices(\"" + deviceId + "\")"));

        ShadowLog.clear();
        options.setLogEnabled(false);
        options.setDevelopmentDevices("other");
        // With logging off, the same miss logs nothing.
        assertFalse(logged(deviceId));

        options.setDevelopmentEnvironment(true);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        options.setDevelopmentDevices("other");
        // The development environment flag keeps development mode on, even with no device id and a
        // list that does not match.
        assertTrue(SdkConfig.isDevelopment(context));
    }

    @Test
    public void failedInitSwitchesEveryModuleOff() {
        int sdk = Build.VERSION.SDK_INT;
        // API level 13 is below what init accepts. The finally block restores the real level so
        // that later code sees it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        try {
            Ubee.init(context, UbeeOptions.newInstance(context));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        for (Module module : Module.values()) {
            // Every module, including SDK, must report inactive after the failed init.
            assertFalse(module.name(), module.isActive());
        }
        assertTrue(logged("This Android version is not supported"));
    }
}
