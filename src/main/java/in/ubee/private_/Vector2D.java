package in.ubee.private_;

/**
 * A 2D vector. add, subtract, scale and copy return new vectors; divide, multiply and rotate
 * change this one. Vectors can be taken from a shared pool with of() and given back with
 * release(); a released vector must not be used again.
 */
public class Vector2D {
    private static final ObjectPool<Vector2D> pool = new ObjectPool<Vector2D>(new ObjectFactory() {
        @Override
        public Object create() {
            return new Vector2D(0, 0);
        }
    }, 50);

    private double x;
    private double y;

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static Vector2D of(double x, double y) {
        Vector2D v = pool.acquire();
        v.x = x;
        v.y = y;
        return v;
    }

    public void release() {
        pool.release(this);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public Vector2D copy() {
        return of(x, y);
    }

    public double length() {
        return Math.hypot(x, y);
    }

    /**
     * @return the direction in radians, atan2(y, x)
     */
    public double angle() {
        return Math.atan2(y, x);
    }

    public double dot(Vector2D other) {
        return x * other.x + y * other.y;
    }

    public Vector2D add(Vector2D other) {
        return of(x + other.x, y + other.y);
    }

    public Vector2D subtract(Vector2D other) {
        return of(x - other.x, y - other.y);
    }

    public Vector2D scale(double factor) {
        return of(x * factor, y * factor);
    }

    public Vector2D divide(double divisor) {
        x /= divisor;
        y /= divisor;
        return this;
    }

    public void multiply(double factor) {
        x *= factor;
        y *= factor;
    }

    /**
     * Rotates counterclockwise (from the x axis toward the y axis) by radians.
     */
    public void rotate(double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double rx = x * cos - y * sin;
        y = x * sin + y * cos;
        x = rx;
    }
}
