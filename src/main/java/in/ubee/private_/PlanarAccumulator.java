package in.ubee.private_;

/**
 * Sums planar motion samples. Taken from a shared pool with obtain() and given back with
 * release().
 */
public class PlanarAccumulator {
    private static final ObjectPool<PlanarAccumulator> pool = new ObjectPool<PlanarAccumulator>(new ObjectFactory() {
        @Override
        public Object create() {
            return new PlanarAccumulator();
        }
    }, 200);

    private double x;
    private double y;

    public static PlanarAccumulator obtain() {
        PlanarAccumulator accumulator = pool.acquire();
        accumulator.x = 0;
        accumulator.y = 0;
        return accumulator;
    }

    public void release() {
        pool.release(this);
    }

    public void add(double x, double y) {
        this.x += x;
        this.y += y;
    }

    public void merge(PlanarAccumulator other) {
        add(other.x, other.y);
    }

    /**
     * @return the sum
     */
    public Vector2D toVector() {
        return Vector2D.of(x, y);
    }

    /**
     * @return the sum scaled to length 1, or (0, 0) when the sum is 0
     */
    public Vector2D direction() {
        double length = Math.hypot(x, y);
        return length == 0 ? Vector2D.of(0, 0) : Vector2D.of(x / length, y / length);
    }
}
