package in.ubee.private_;

import android.content.Context;

/**
 * Stand-in for the indoor manager's bluetooth beacon scanner (a device part): neither the locate
 * request nor the positioning reads beacons, so starting and stopping have nothing to do.
 */
public class BeaconManager {

    public BeaconManager(Context context, SensorManager sensorManager, IndoorLocationManager manager) {
    }

    public void start() {
    }

    public void stop() {
    }
}
