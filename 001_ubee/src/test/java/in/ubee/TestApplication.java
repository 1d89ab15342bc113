package in.ubee;

import android.app.Application;

import in.ubee.stubs.StubServer;

/**
 * The tests' host app: it points the SDK at the stubs/ server before any SDK class loads.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        StubServer.start();
    }
}
