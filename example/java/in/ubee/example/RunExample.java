/*
 * Runs ExampleActivity as a Robolectric test against the stub server, with a fixed wifi scan
 * standing in for the device's surroundings. It starts the server, puts six access points into the
 * shadow WifiManager, builds the activity through setup, then drains the main looper until four
 * answers arrive or the attempts run out. Nothing is asserted: the output is the printed lines.
 */
package in.ubee.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import in.ubee.ShadowLoadingWebView;
import in.ubee.stubs.StubServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the example under Robolectric, its host here, against the stubs/ server:
 * mvn -B -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // The server is started before the activity exists, so init and the first requests already
        // have it to talk to.
        System.out.println("[example] server: " + StubServer.start());
        // The device: a wifi scan taken where the server has a fingerprint.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The scan is set before the activity is built, so the location request sees these six
        // BSSIDs and levels in dBm.
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("00:11:22:33:44:01", -67), scan("00:11:22:33:44:02", -47), scan("00:11:22:33:44:03", -70),
                scan("00:11:22:33:44:04", -78), scan("00:11:22:33:44:05", -78), scan("00:11:22:33:44:06", -83)));

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // It makes at most 300 rounds with a 50 ms sleep each, which is about 15 seconds plus idle
        // time. It stops as soon as answers reaches 4.
        for (int i = 0; i < 300 && activity.answers < 4; i++) {
            // Idling runs whatever the SDK has posted to the main looper, so callbacks queued
            // there get their turn.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static ScanResult scan(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "mall";
        result.level = level;
        // 2412 MHz is a 2.4 GHz wifi channel, and every fake access point uses it.
        result.frequency = 2412;
        return result;
    }
}
