/*
 * Mutable pair of a FloorPoint and a timestamp; the package-private constructor goes through the
 * setters.
 */
package in.ubee.private_;

public class SensorReading {
    private FloorPoint sensorData;
    private double timestamp;

    SensorReading(FloorPoint sensorData, double timestamp) {
        this.setSensorData(sensorData);
        this.setTimestamp(timestamp);
    }

    public FloorPoint getSensorData() {
        return sensorData;
    }

    public void setSensorData(FloorPoint sensorData) {
        this.sensorData = sensorData;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }
}
