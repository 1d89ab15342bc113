package in.ubee.private_;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

/**
 * Scans for Bluetooth LE beacons (iBeacons) while started. Beacons in range mean the place supports fine
 * positioning, so the first one seen switches the indoor manager to FINE. Without Bluetooth LE
 * (no adapter, adapter off, or Android before 5.0) it does nothing.
 */
public class BeaconManager {

    private final IndoorLocationManager manager;
    private BluetoothLeScanner scanner;
    private ScanCallback callback;

    public BeaconManager(Context context, SensorManager sensorManager, IndoorLocationManager manager) {
        this.manager = manager;
    }

    public synchronized void start() {
        if (callback != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        callback = new ScanCallback() {
            private boolean signaled;

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (!signaled && isBeacon(result)) {
                    signaled = true;
                    manager.onSignal(LocationAccuracy.FINE);
                }
            }
        };
        scanner.startScan(callback);
    }

    /**
     * iBeacon advertisements: Apple's manufacturer data (id 0x004C) starting 0x02 0x15.
     */
    private static boolean isBeacon(ScanResult result) {
        byte[] data = result.getScanRecord() != null
                ? result.getScanRecord().getManufacturerSpecificData(0x004C) : null;
        return data != null && data.length >= 2 && data[0] == 0x02 && data[1] == 0x15;
    }

    public synchronized void stop() {
        if (callback != null) {
            scanner.stopScan(callback);
            callback = null;
            scanner = null;
        }
    }
}
