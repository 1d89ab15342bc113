/*
 * Hit-test shape for SVG rect, polygon and path elements, held as an ordered list of vertices. The
 * constructor fills points from rect corners, a rounded-rect path, polygon coordinates or samples
 * along a path. It then maps every point through the element's matrix and sets the bounding box.
 * contains checks that box first, then whether the point lies on an edge, then runs an even-odd
 * crossing test over the closed polygon.
 */
package in.ubee.private_;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PolygonShape extends Shape {

    /**
     * Vertices in order. contains joins the last vertex back to the first.
     */
    private List<PointF> points;

    public PolygonShape(SvgElement element,
                        Matrix elementMatrix) throws SvgException {
        super(element);
        this.points = new ArrayList<>();
        if (element.tagName().equals("rect")) {
            parseRect(element);
        } else if (element.tagName().equals("polygon")) {
            parsePoints(element);
        } else if (element.tagName().equals("path")) {
            parsePath(element);
        }

        // Mapping happens after parsing, so the bounds and hit tests use the coordinates of the
        // parsed root.
        for (PointF point : this.points) {
            transform(point, elementMatrix);
        }
        computeBounds(element);
    }

    private void computeBounds(SvgElement element) {
        // Starting from extreme values lets the first point set every bound. With no points the
        // box stays inverted (min above max), and contains returns false.
        this.minX = Float.MAX_VALUE;
        this.minY = Float.MAX_VALUE;
        this.maxX = Float.MIN_VALUE;
        this.maxY = Float.MIN_VALUE;
        for (PointF point : this.points) {
            this.minX = Math.min(point.x, this.minX);
            this.minY = Math.min(point.y, this.minY);
            this.maxX = Math.max(point.x, this.maxX);
            this.maxY = Math.max(point.y, this.maxY);
        }
    }

    private void parsePath(SvgElement element) {
        // SvgParser turns d into an android Path, which is then sampled, so curves become short
        // straight edges.
        String path = element.attributes().get("d");
        this.points = pathToPoints(SvgParser
                .parsePath(path));
    }

    /**
     * Coordinates are split on commas and spaces, so "1,2 3,4" and "1 2 3 4" give the same two
     * points. An odd count throws SvgException.
     */
    private void parsePoints(SvgElement element) throws SvgException {
        String pointsValue = element.attributes().get("points");
        StringTokenizer st = new StringTokenizer(pointsValue, ", ", false);

        while (st.hasMoreTokens()) {
            String xValue = st.nextToken();
            if (!st.hasMoreTokens()) {
                throw new SvgException("a polygon should have an even number of coordinates");
            }
            String yValue = st.nextToken();

            // A token that is not a number makes Float.parseFloat throw NumberFormatException.
            PointF point = new PointF(Float.parseFloat(xValue),
                    Float.parseFloat(yValue));
            this.points.add(point);
        }
    }

    private void parseRect(SvgElement element) throws SvgException {
        validateRect(element);
        float x = Float.parseFloat(element.attributes().get("x"));
        float y = Float.parseFloat(element.attributes().get("y"));
        float width = Float.parseFloat(element.attributes().get("width"));
        float height = Float.parseFloat(element.attributes().get("height"));
        // Either corner radius alone is enough: a missing rx takes ry's value, and a missing ry
        // takes rx's.
        if (element.attributes().get("rx") != null || element.attributes().get("ry") != null) {
            float rx;
            float ry;
            if (element.attributes().get("rx") == null) {
                rx = Float.parseFloat(element.attributes().get("ry"));
            } else {
                rx = Float.parseFloat(element.attributes().get("rx"));
            }
            if (element.attributes().get("ry") == null) {
                ry = Float.parseFloat(element.attributes().get("rx"));
            } else {
                ry = Float.parseFloat(element.attributes().get("ry"));
            }


            StringBuilder svgPath = new StringBuilder("");
            // Traces the rounded outline starting on the top edge. Each L runs along a side and
            // each A draws a corner arc with radii rx and ry. For x=0, y=0, width=10 and rx=2, it
            // starts at (2,0) and runs to (8,0) before the first arc.
            svgPath.append("M ").append(x + rx + " ").append(y + " ").append("L ").append(x + width - rx + " ").append(y + " ").append("A ").append(rx + " ").append(ry + " ").append("0 0 1").append(x + width + " ").append(y + ry + " ").append("L ").append(x + width + " ").append(y + height - ry + " ").append("A ").append(rx + " ").append(ry + " ").append("0 0 1").append(x + width - rx + " ").append(y + height + " ").append("L ").append(x + rx + " ").append(y + height + " ").append("A ").append(rx + " ").append(ry + " ").append("0 0 1").append(x + " ").append(y + height - ry + " ").append("L ").append(x + " ").append(y + ry + " ").append("A ").append(rx + " ").append(ry + " ").append("0 0 1").append(x + rx + " ").append(y + " ");
            this.points = pathToPoints(SvgParser
                    .parsePath(svgPath.toString()));
        } else {
            // Without radii, the four corners are added in order: (x,y), then right, then right
            // and down, then down.
            this.points.add(new PointF(x, y));
            this.points.add(new PointF(x + width, y));
            this.points.add(new PointF(x + width, y + height));
            this.points.add(new PointF(x, y + height));
        }

    }

    /**
     * Each missing attribute throws with its own message before any parseFloat runs.
     */
    private void validateRect(SvgElement element) {
        if (element.attributes().get("x") == null) {
            throw new SvgException("a rect element should have a 'x' parameter");
        }

        if (element.attributes().get("y") == null) {
            throw new SvgException("a rect element should have a 'y' parameter");
        }

        if (element.attributes().get("width") == null) {
            throw new SvgException("a rect element should have a 'width' parameter");
        }

        if (element.attributes().get("height") == null) {
            throw new SvgException("a rect element should have a 'height' parameter");
        }
    }

    private List<PointF> pathToPoints(Path path) {
        List<PointF> contours = new ArrayList<>();

        // forceClosed is false, so no closing segment is added to the length. contains still
        // closes the sampled polygon from the last point back to the first.
        PathMeasure pm = new PathMeasure(path, false);

        // Sample the path at 300 evenly spaced distances along its length
        float step = pm.getLength() / 300;

        // An empty or zero-length path gives step 0 and no points. Without this check the loop
        // would never advance. A path of length 600 gives step 2 and samples at d = 0, 2, 4, …,
        // roughly 301 points.
        if (step > 0) {
            for (float d = 0; d <= pm.getLength(); d += step) {
                float[] pos = {0, 0};
                // Only the position is needed, so the tangent array is null.
                pm.getPosTan(d, pos, null);
                contours.add(new PointF(pos[0], pos[1]));
            }
        }
        return contours;
    }


    @Override
    public boolean contains(PointF point) {
        if (!super.contains(point)) {
            return false;
        }
        // count the edges crossed by a ray from the point; an odd count means inside
        int crossings = 0;
        // j trails i by one and starts at the last vertex, so each (j, i) pair walks every edge,
        // including the closing one.
        int j = this.points.size() - 1;
        for (int i = 0; i < this.points.size(); i++) {
            // special case: check if the point is on the segment
            if (isOnSegment(this.points.get(j), this.points.get(i),
                    point)) {
                return true;
            }

            // An edge counts only when it straddles the point's y, with the lower end inclusive,
            // so a vertex shared by two edges is counted once. The cross-product sign selects
            // edges on one side of the point. For the square (0,0),(10,0),(10,10),(0,10) and the
            // point (5,5), only the edge at x=0 gives a negative value: one crossing, so the point
            // is inside.
            if (this.points.get(i).y > point.y && this.points.get(j).y <= point.y) {
                if (cross(subtract(this.points.get(i), this.points.get(j)),
                        subtract(point, this.points.get(j))) < 0.0) {
                    crossings++;
                }
            } else if (this.points.get(j).y > point.y && this.points.get(i).y <= point.y
                    && cross(subtract(this.points.get(j), this.points.get(i)),
                    subtract(point, this.points.get(i))) < 0.0) {
                crossings++;
            }
            j = i;
        }
        return crossings % 2 != 0;
    }

    private boolean isOnSegment(PointF start, PointF end, PointF point) {
        // first, let's check if we're on the line (ie just the infinite line)
        if (Math.abs(cross(subtract(point, start),
                subtract(end, start))) < 0.00000001) {
            // ok, we're on the line, now let's check if we're between the points
            if (point.x >= Math.min(start.x, end.x) && point.x <= Math
                    .max(start.x, end.x) && point.y >= Math
                    .min(start.y, end.y) && point.y <= Math.max(start.y, end.y)) {
                return true;
            }
        }
        return false;
    }

    private PointF subtract(PointF p1, PointF p2) {
        return new PointF(p1.x - p2.x, p1.y - p2.y);
    }

    private double cross(PointF v1, PointF v2) {
        // Widened to double before multiplying, so the sign test keeps precision.
        return (double) v1.x * v2.y - (double) v1.y * v2.x;
    }
}
