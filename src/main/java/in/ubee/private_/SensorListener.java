/*
 * Extends SampleListener with callbacks for timed readings, planar motion, heading and raw sensor
 * events.
 */
package in.ubee.private_;

public interface SensorListener extends SampleListener {
        void onTimedReading(double dt, SensorEvent e);

        void onPlanarMotion(double x, double y);

        void onHeading(double value);

        void onSensorEvent(SensorEvent se);
}
