/*
 * Value object for one detected step: kind, start time and length, upper and lower bounds, a value
 * and a weight, plus an angle that may be absent. It converts to and from StepProtos.Step, writing
 * the angle only when present. It also gives a direction vector scaled by a strength that depends
 * on the kind.
 */
package in.ubee.private_;

public class Step {
    private double angle;

    private final double length;

    private final double start;

    private boolean hasAngle;
    private final double upperBound;
    private final double lowerBound;
    private final double value;
    private final double weight;

    private final StepProtos.Kind kind;

    /**
     * Creates a new Step
     * @param angle Angle in radians
     * @param start Start time
     * @param length Length of time
     */
    public Step(StepProtos.Kind k, double angle, double start, double length, double upperBound,
                double lowerBound, double value, double weight) {
        this(k, start, length, upperBound, lowerBound, value, weight);

        this.angle = angle;
        this.hasAngle = true;
    }

    public Step(StepProtos.Kind k, double start, double length, double upperBound, double lowerBound, double value,
            double weight) {
        this.kind = k;
        this.length = length;
        this.start = start;

        hasAngle = false;
        this.upperBound = upperBound;
        this.lowerBound = lowerBound;
        this.value = value;
        this.weight = weight;
    }

    public static Step fromProto(StepProtos.Step s) {
        Step result = new Step(s.getKind(), s.getAngle(), s.getStart(), s.getLength(),
                s.getUpperBound(), s.getLowerBound(), s.getValue(), s.getWeight());

        // The eight-argument constructor sets hasAngle, so it is cleared here when the proto has
        // no angle; the field then keeps whatever getAngle returned.
        if (!s.hasAngle()) {
            result.hasAngle = false;
        }

        return result;
    }

    public StepProtos.Step toProto() {
        StepProtos.Step.Builder b = StepProtos.Step.newBuilder()
            .setValue(value)
            .setUpperBound(upperBound)
            .setLowerBound(lowerBound)
            .setStart(start)
            .setLength(length)
            .setWeight(weight)
            .setKind(kind);

        if (hasAngle) {
            b.setAngle(angle);
        }

        return b.build();
    }

    /**
     * SIDE_POCKET gives 1; HAND maps value linearly between the bounds and scales by 0.88, so
     * value 5 with bounds 2 and 8 gives 0.44; other kinds give 0.
     */
    public double strength() {
        switch (kind) {
        case SIDE_POCKET:
            return 1;
        case HAND:
            return 0.88 * (value - lowerBound) / (upperBound - lowerBound);
        default:
            return 0;
        }
    }

    /**
     * Without an angle the field is 0, so the vector points along x.
     */
    public Vector2D toVector() {
        double value = strength();
        return Vector2D.of(value * Math.cos(angle), value * Math.sin(angle));
    }

    public boolean hasAngle() {
        return hasAngle;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return start + length;
    }
}
