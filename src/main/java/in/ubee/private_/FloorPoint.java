package in.ubee.private_;

/**
 * A point on a floor of a map, in map units.
 */
public class FloorPoint {
    private float x;
    private float y;
    private int floor;

    public FloorPoint(float x, float y, int floor) {
        this.x = x;
        this.y = y;
        this.floor = floor;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    /**
     * Distance in the plane; the floor is not compared.
     */
    public double distanceTo(FloorPoint other) {
        return Math.hypot(x - other.x, y - other.y);
    }

    /**
     * Moves this point by v and returns it.
     */
    public FloorPoint offset(Vector2D v) {
        x += v.getX();
        y += v.getY();
        return this;
    }
}
