/*
 * Hit-test shape for SVG circle and ellipse elements. The constructor checks the required
 * attributes, reads the centre and radii, maps both through the element's matrix, and sets Shape's
 * bounding-box fields. contains checks that box first, then the ellipse equation.
 */
package in.ubee.private_;

import android.graphics.Matrix;
import android.graphics.PointF;

public class CircleShape extends Shape {
    private final PointF center;
    private final PointF radii;

    public CircleShape(SvgElement element, Matrix elementMatrix) throws SvgException {
        super(element);
        // Runs before any parsing, so a missing attribute gives a named SvgException rather than a
        // NullPointerException from Float.parseFloat.
        this.validateAttributes(element);
        this.center = new PointF(Float
                .parseFloat(element.attributes().get("cx")),
                Float.parseFloat(element.attributes().get("cy")));
        float radiusX, radiusY;
        if (element.tagName().equals("circle")) {
            radiusX = radiusY = Float.parseFloat(element.attributes().get("r"));
        } else if (element.tagName().equals("ellipse")) {
            radiusX = Float.parseFloat(element.attributes().get("rx"));
            radiusY = Float.parseFloat(element.attributes().get("ry"));
        } else {
            // Shape.parseWithMatrix only passes circle or ellipse tags to this constructor.
            throw new SvgException("");
        }
        // The radii are mapped as vectors, which ignore translation, and each result's length is
        // taken. A matrix that scales x by 2 turns r=5 into radii (10, 5).
        float[] r = {radiusX, 0, 0, radiusY};
        elementMatrix.mapVectors(r);
        radii = new PointF((float) Math.hypot(r[0], r[1]), (float) Math.hypot(r[2], r[3]));
        transform(this.center, elementMatrix);
        // These bounds feed Shape.contains, which contains calls before the ellipse test.
        this.minX = this.center.x - radii.x;
        this.maxX = this.center.x + radii.x;
        this.minY = this.center.y - radii.y;
        this.maxY = this.center.y + radii.y;
    }

    /**
     * Requires cx and cy, plus r for a circle, or rx and ry for an ellipse.
     */
    private void validateAttributes(SvgElement element) {
        if (element.attributes().get("cx") == null
                || element.attributes().get("cy") == null) {
            throw new SvgException(String.format("%s element should have cx and cy parameters.",
                    element.tagName()));
        }

        if (element.tagName().equals("circle")
                && element.attributes().get("r") == null) {
            throw new SvgException("a circle should have a 'r' parameter.");
        }

        if (element.tagName().equals("ellipse")
                && (element.attributes().get("rx") == null
                || element.attributes().get("ry") == null)) {
            throw new SvgException("an ellipse should have rx and ry parameters.");
        }
    }

    @Override
    public boolean contains(PointF point) {
        if (!super.contains(point)) {
            return false;
        }

        // A point is inside when (dx/rx)² + (dy/ry)² ≤ 1. For centre (0,0), radii (4,2) and point
        // (2,1): 0.25 + 0.25 = 0.5, so it is inside. A zero radius gives an infinite or NaN term,
        // and the test is then false.
        return ((point.x - this.center.x)
                * (point.x - this.center.x) / (this.radii.x * this.radii.x) +
                (point.y - this.center.y) * (point.y - this.center.y)
                / (this.radii.y * this.radii.y)) <= 1;
    }
}
