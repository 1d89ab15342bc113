/*
 * Pooled summary of one run of vertical acceleration of a single sign: time bounds, peak, and the
 * sum and count of values, plus accumulated planar motion and heading. obtain takes an instance
 * from SamplePool and gives it fresh accumulators; recycle releases them and returns the instance,
 * so each obtain needs a matching recycle.
 */
package in.ubee.private_;

public class Segment {
    double min;
    double max;
    double extreme;
    double sum;
    int count;

    boolean ended;
    PlanarAccumulator planar;
    HeadingAccumulator heading;

    public void recycle() {
        planar.release();
        heading.release();
        SamplePool.getPool().release(this);
    }

    public static Segment obtain(double extreme) {
        Segment sample = SamplePool.getPool().acquire();
        sample.init(extreme);
        return sample;
    }

    public void init(double extreme) {
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        this.extreme = extreme;
        sum = 0;
        count = 0;
        ended = false;

        planar = PlanarAccumulator.obtain();
        heading = HeadingAccumulator.obtain();
    }

    /**
     * min and max follow dt, so getRange is a time span. extreme keeps its starting sign: a
     * positive one grows by max, a negative one by min, and zero stays zero; example: start -1.5
     * and add -2.0 gives -2.0.
     */
    public void add(double dt, double value) {
        min = Math.min(dt, min);
        max = Math.max(dt, max);
        if (extreme > 0) {
            extreme = Math.max(extreme, value);
        } else if (extreme < 0) {
            extreme = Math.min(extreme, value);
        }

        sum += value;
        count++;
    }

    public void addPlanarMotion(double x, double y) {
        planar.add(x, y);
    }

    public void addHeading(double value) {
        heading.add(value);
    }

    public void finish() {
        // do nothing
    }

    public double getRange() {
        return max - min;
    }

    public boolean isNegative() {
        return extreme < 0;
    }
}
