/*
 * SensorListener whose five callbacks all ignore their input, for places that need a listener but
 * no handling.
 */
package in.ubee.private_;

public class NoOpSensorListener implements SensorListener {
        @Override
        public void onSample(Segment s) {
        }

        @Override
        public void onTimedReading(double dt, SensorEvent e) {
        }

        @Override
        public void onPlanarMotion(double x, double y) {
        }

        @Override
        public void onHeading(double value) {

        }

        @Override
        public void onSensorEvent(SensorEvent se) {

        }
}
