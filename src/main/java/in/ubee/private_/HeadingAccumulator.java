package in.ubee.private_;

/**
 * Averages headings as angles: the mean of 3.1 and -3.1 is π, not 0. Taken from a shared pool
 * with obtain() and given back with release().
 */
public class HeadingAccumulator {
    private static final ObjectPool<HeadingAccumulator> pool = new ObjectPool<HeadingAccumulator>(new ObjectFactory() {
        @Override
        public Object create() {
            return new HeadingAccumulator();
        }
    }, 200);

    private double sin;
    private double cos;

    public static HeadingAccumulator obtain() {
        HeadingAccumulator accumulator = pool.acquire();
        accumulator.sin = 0;
        accumulator.cos = 0;
        return accumulator;
    }

    public void release() {
        pool.release(this);
    }

    /**
     * @param value a heading in radians
     */
    public void add(double value) {
        sin += Math.sin(value);
        cos += Math.cos(value);
    }

    public void merge(HeadingAccumulator other) {
        sin += other.sin;
        cos += other.cos;
    }

    /**
     * @return the mean heading in radians, in [-π, π]; 0 when nothing was added
     */
    public double average() {
        return Math.atan2(sin, cos);
    }
}
