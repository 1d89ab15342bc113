package in.ubee.private_;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StepDetectorTest {

    /**
     * Vertical acceleration above gravity of a walk at two steps a second: a sharp peak as the
     * heel strikes, then a longer, shallower dip.
     */
    static double walk(double t) {
        double u = (t % 0.5) / 0.5;
        return u < 0.2 ? 5 * Math.sin(Math.PI * u / 0.2)
                : u > 0.4 && u < 0.9 ? -2.5 * Math.sin(Math.PI * (u - 0.4) / 0.5) : 0;
    }

    /** Feeds 5 s of readings at 50 Hz, the push north (planar x is south) in step with the bounce. */
    static List<Step> detect(boolean walking) {
        final List<Step> steps = new ArrayList<>();
        StepDetector detector = new StepDetector(new StepListener() {
            @Override
            public void onStep(Step step) {
                steps.add(step);
            }
        }, true);
        for (int i = 0; i < 250; i++) {
            double t = i / 50.0;
            double up = walking ? walk(t) : 0.3 * Math.sin(7 * t);
            detector.onTimedReading(t, new SensorEvent(9.81 + up));
            detector.onPlanarMotion(walking ? -Math.cos(4 * Math.PI * t) : 0, 0);
            detector.onHeading(0);
        }
        return steps;
    }

    @Test
    public void findsTheStepsOfAWalk() {
        List<Step> steps = detect(true);
        // From the second second on, one step (of a metre) a second, each forward.
        assertEquals(4, steps.size());
        for (Step step : steps) {
            assertEquals(-1, step.toVector().getX(), 1e-6);
            assertEquals(0, step.toVector().getY(), 1e-6);
        }
    }

    @Test
    public void findsNoStepsStandingStill() {
        assertEquals(0, detect(false).size());
    }
}
