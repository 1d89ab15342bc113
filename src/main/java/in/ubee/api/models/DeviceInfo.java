package in.ubee.api.models;

import android.os.Build;

/**
 * Facts about the device the SDK runs on.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public interface Source {
        String DEVICE_MODEL = Build.MODEL;
        String OS_VERSION = Build.VERSION.RELEASE;
    }
}
