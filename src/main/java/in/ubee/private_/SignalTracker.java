/*
 * Splits a stream of vertical acceleration into Segments by the sign of its difference from
 * gravity, with hysteresis so that noise near a threshold does not flip the state. Each reading
 * minus 9.81 is appended to the open Segment. When the state changes, the open Segment goes to the
 * listener and the same reading is processed again in the new state. Planar motion and heading are
 * added only while a Segment is open.
 */
package in.ubee.private_;

public class SignalTracker {
    public enum Sign {
        POSITIVE, NEUTRAL, NEGATIVE
    }

    private double threshold = 1.1; // m/s^2
    private double hysteresis = 0.3; // m/s^2
    private final SampleListener listener;
    private double gravity;

    private Sign sign;
    private Segment current;

    public SignalTracker(SampleListener listener) {
        this.listener = listener;
        gravity = 9.81;

        sign = Sign.NEUTRAL;
        current = null;
    }

    public double getGravity() {
        return gravity;
    }

    private void switchSign(Sign newSign) {
        if (current != null && listener != null) {
            current.finish();
            listener.onSample(current);
        }
        current = null;
        sign = newSign;
    }

    private void appendSample(double dt, double value) {
        if (current == null) {
            double extreme = value;

            // The first value sets the segment's sign: strictly inside ±1.4 it becomes a neutral
            // segment with extreme 0.
            if (-threshold - hysteresis < value && value < threshold + hysteresis) {
                extreme = 0;
            }

            current = Segment.obtain(extreme);
        }
        current.add(dt, value);
    }

    /**
     * Entering a signed state takes |delta| ≥ 1.4, and leaving it takes delta below 0.8 or above
     * -0.8. Example: 11.3 in NEUTRAL gives delta 1.49, which switches to POSITIVE and is appended
     * there.
     */
    public void onVerticalAccel(double dt, double value) {
        double delta = value - gravity;
        switch (sign) {
            case POSITIVE:
                if (delta < threshold - hysteresis) {
                    switchSign(Sign.NEUTRAL);
                    onVerticalAccel(dt, value);
                } else {
                    appendSample(dt, delta);
                }
                break;
            case NEUTRAL:
                if (delta <= -threshold - hysteresis) {
                    switchSign(Sign.NEGATIVE);
                    onVerticalAccel(dt, value);
                } else if (delta >= threshold + hysteresis) {
                    switchSign(Sign.POSITIVE);
                    onVerticalAccel(dt, value);
                } else {
                    appendSample(dt, delta);
                }
                break;
            case NEGATIVE:
                if (delta > -threshold + hysteresis) {
                    switchSign(Sign.NEUTRAL);
                    onVerticalAccel(dt, value);
                } else {
                    appendSample(dt, delta);
                }
                break;
        }
    }

    public void onPlanarMotion(double x, double y) {
        if (current != null) {
            current.addPlanarMotion(x, y);
        }
    }

    public void onHeading(double value) {
        if (current != null) {
            current.addHeading(value);
        }
    }
}
