package in.ubee.private_;

/**
 * One accelerometer reading, turned to the world frame.
 */
public class SensorEvent {
    private final double verticalAcceleration;

    SensorEvent(double verticalAcceleration) {
        this.verticalAcceleration = verticalAcceleration;
    }

    /**
     * @return the upward acceleration in m/s^2, gravity included (about 9.81 at rest)
     */
    public double getVerticalAcceleration() {
        return verticalAcceleration;
    }
}
