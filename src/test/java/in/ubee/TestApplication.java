package in.ubee;

import android.app.Application;

import in.ubee.api.UbeeSdk;
import in.ubee.api.ads.notification.NotificationAdManager;
import in.ubee.private_.LocationTracker;
import in.ubee.stubs.StubServer;

import org.robolectric.util.ReflectionHelpers;

/**
 * The tests' host app: it points the SDK at the stubs/ server before any SDK class loads. Each test
 * is a new app, as a new process is: the SDK's instances that hold the last app's context go.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        StubServer.start();
        for (Class<?> type : new Class<?>[] {UbeeSdk.class, LocationTracker.class, NotificationAdManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }
}
