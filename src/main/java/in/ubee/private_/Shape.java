/*
 * Tree of hit-test shapes built from an SVG element tree. parseWithMatrix applies each element's
 * transform on top of its parent's matrix and builds a PolygonShape or CircleShape for known tags,
 * or a plain Shape otherwise. It then recurses into the children. findId searches the tree
 * depth-first for the id of a shape under a point, preferring descendants over ancestors.
 */
package in.ubee.private_;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Shape {
    protected String id;
    protected List<Shape> children;
    protected float minX, maxX, minY, maxY;

    public Shape(SvgElement element) {
        this.children = new ArrayList<>();
        this.id = element.attributes().get("id");
        // A plain Shape starts with an empty box (max below min), so its contains is false
        // everywhere. Subclasses overwrite these bounds.
        this.minY = 0;
        this.minX = 0;
        this.maxY = -1;
        this.maxX = -1;
    }

    public boolean contains(PointF point) {
        return this.minX <= point.x && this.maxX >= point.x && this.minY <= point.y
                && this.maxY >= point.y;
    }

    public static Shape parse(SvgElement element) throws SvgException {
        return parseWithMatrix(element, new Matrix());
    }

    public static Shape parseWithMatrix(SvgElement element,
                                        Matrix parentMatrix) throws SvgException {
        // Copying the parent matrix keeps this element's transform from leaking into its siblings.
        Matrix matrix = new Matrix(parentMatrix);
        if (element.attributes().get("transform") != null) {
            matrix.preConcat(SvgParser.parseTransform(element
                    .attributes().get("transform")));
        }

        // Unknown tags, such as groups, still become nodes, so their children stay reachable.
        Shape node = new Shape(element);
        if (element.tagName().equals("rect")
                || element.tagName().equals("polygon")
                || element.tagName().equals("path")) {
            node = new PolygonShape(element, matrix);
        } else if (element.tagName().equals("circle")
                || element.tagName().equals("ellipse")) {
            node = new CircleShape(element, matrix);
        }
        for (SvgElement childElement : element.children()) {
            node.children.add(parseWithMatrix(childElement, matrix));
        }
        return node;
    }

    public String findId(PointF clickedLocation,
                         final Pattern includedIdPattern, final Pattern excludedIdPattern) {
        // An excluded id hides the whole subtree, not only this shape.
        if (id != null && excludedIdPattern.matcher(id).matches()) {
            return null;
        }

        String foundId = null;

        // Children are tried in order, and the first hit wins; later children are not searched.
        for (Shape child : children) {
            if (foundId == null) {
                foundId = child.findId(clickedLocation, includedIdPattern, excludedIdPattern);
            }
        }

        // This shape's own id is returned only when no child matched, the id fits
        // includedIdPattern and the point is inside.
        if (foundId == null && id != null && includedIdPattern.matcher(id).matches() && contains(clickedLocation)) {
            foundId = id;
        }

        return foundId;
    }

    @Override
    public String toString() {
        return id + " (" + minX + "," + minY + ")-(" + maxX + "," + maxY + ")";
    }

    /**
     * Overwrites the point with its mapped position.
     */
    public void transform(PointF point, Matrix matrix) {
        float[] src = new float[2];
        src[0] = point.x;
        src[1] = point.y;
        matrix.mapPoints(src);
        point.set(src[0], src[1]);
    }
}
