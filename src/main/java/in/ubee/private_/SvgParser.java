/*
 * Turns SVG text into Android drawing objects. read drives a SAX reader whose external entities
 * are stubbed out, and parse pairs it with Handler. Handler keeps a stack of inherited fills,
 * opens a Picture at the root element, and for each nested element saves, transforms and fills the
 * Canvas, restoring it when that element closes. parsePath, parseTransform and the length and
 * color readers all pull tokens from the one Reader cursor class, so numbers, separators and flags
 * follow the same rules everywhere. Errors in markup or attribute syntax surface as SvgException.
 */
package in.ubee.private_;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads SVG: documents into pictures, path data into Paths and transform lists into Matrices.
 * Malformed input throws SvgException.
 */
public class SvgParser {

    /**
     * Renders the document with the handler.
     */
    public static SvgDocument parse(InputSource source, Handler handler) throws IOException {
        // Handler assigns its picture in begin, when the root start tag arrives, and ends the
        // recording when the root closes, so once read returns without throwing the picture is
        // fully recorded.
        read(source, handler);
        return new SvgDocument(handler.picture);
    }

    /**
     * Runs a SAX handler over the document. External entities (such as a DOCTYPE's DTD) are read
     * as empty, so nothing is fetched.
     */
    static void read(InputSource source, DefaultHandler handler) throws IOException {
        try {
            // A new factory and parser are made for each call, so no reader state is shared
            // between documents.
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            // Every external entity resolves to an empty stream, so a DOCTYPE that names an
            // external DTD parses as if that DTD were empty.
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // An IOException from the source is not caught here and reaches the caller unchanged;
            // only parser configuration and XML syntax errors are wrapped.
            reader.parse(source);
        } catch (ParserConfigurationException | SAXException e) {
            throw new SvgException("Invalid SVG: " + e.getMessage(), e);
        }
    }

    /**
     * @param pathData the d attribute of a path: M, L, H, V, C, S, Q, T, A and Z, absolute and
     *                 relative
     */
    public static Path parsePath(String pathData) {
        Path path = new Path();
        Reader reader = new Reader(pathData);
        // Zero means no command is active, so numbers are rejected until a letter appears, both at
        // the start and after Z.
        char command = 0;
        // Holds the upper-case letter of the last executed segment; it is used only to decide
        // whether S and T reflect a control point.
        char previous = 0;
        // These hold the current point, the subpath start that Z returns to, and the last curve
        // control point that S and T reflect.
        float x = 0, y = 0, startX = 0, startY = 0, controlX = 0, controlY = 0;

        while (reader.hasMore()) {
            // A letter starts a new command; otherwise the numbers repeat the current one, so "L 1
            // 2 3 4" draws two line segments.
            if (Character.isLetter(reader.peek())) {
                command = reader.next();
            } else if (command == 0) {
                throw new SvgException("Invalid path data: " + pathData);
            }
            boolean relative = Character.isLowerCase(command);
            // A relative command offsets every coordinate by the current point as it was before
            // this segment: at (10, 5), "l 2 3" ends at (12, 8).
            float dx = relative ? x : 0;
            float dy = relative ? y : 0;
            char upper = Character.toUpperCase(command);

            switch (upper) {
                case 'M':
                    x = reader.number() + dx;
                    y = reader.number() + dy;
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    // Further coordinate pairs are line segments.
                    command = relative ? 'l' : 'L';
                    break;
                case 'L':
                    x = reader.number() + dx;
                    y = reader.number() + dy;
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = reader.number() + dx;
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = reader.number() + dy;
                    path.lineTo(x, y);
                    break;
                case 'C':
                case 'S': {
                    float x1, y1;
                    if (upper == 'C') {
                        x1 = reader.number() + dx;
                        y1 = reader.number() + dy;
                    } else if (previous == 'C' || previous == 'S') {
                        // The first control point mirrors the previous curve's second control
                        // point through the current point: a curve ending at (10, 10) with control
                        // (8, 6) gives (12, 14). With no C or S just before, it is the current
                        // point itself.
                        x1 = 2 * x - controlX;
                        y1 = 2 * y - controlY;
                    } else {
                        x1 = x;
                        y1 = y;
                    }
                    controlX = reader.number() + dx;
                    controlY = reader.number() + dy;
                    x = reader.number() + dx;
                    y = reader.number() + dy;
                    path.cubicTo(x1, y1, controlX, controlY, x, y);
                    break;
                }
                case 'Q':
                case 'T':
                    if (upper == 'Q') {
                        controlX = reader.number() + dx;
                        controlY = reader.number() + dy;
                    } else if (previous == 'Q' || previous == 'T') {
                        // The reflected point is stored back into controlX and controlY, so a run
                        // of T segments keeps mirroring the last control point.
                        controlX = 2 * x - controlX;
                        controlY = 2 * y - controlY;
                    } else {
                        controlX = x;
                        controlY = y;
                    }
                    x = reader.number() + dx;
                    y = reader.number() + dy;
                    path.quadTo(controlX, controlY, x, y);
                    break;
                case 'A': {
                    // Radii and rotation are lengths and an angle, not positions, so the relative
                    // offset applies only to the end point.
                    float rx = reader.number();
                    float ry = reader.number();
                    float rotation = reader.number();
                    boolean largeArc = reader.flag();
                    boolean sweep = reader.flag();
                    float endX = reader.number() + dx;
                    float endY = reader.number() + dy;
                    arcTo(path, x, y, rx, ry, rotation, largeArc, sweep, endX, endY);
                    // The current point moves to the end point even when arcTo draws nothing
                    // because the start and end coincide.
                    x = endX;
                    y = endY;
                    break;
                }
                case 'Z':
                    path.close();
                    // Z returns the current point to the subpath start, so a following relative
                    // command measures from there.
                    x = startX;
                    y = startY;
                    // Numbers may not follow Z without a new command.
                    command = 0;
                    break;
                default:
                    // Any other letter, such as 'X', ends parsing with an exception.
                    throw new SvgException("Invalid path command '" + command + "' in: " + pathData);
            }
            previous = upper;
        }
        return path;
    }

    /**
     * Adds an SVG elliptical arc from (x0, y0) to (x, y) as cubic curves, following the
     * endpoint-to-center conversion of the SVG specification (appendix F.6).
     */
    private static void arcTo(Path path, float x0, float y0, float rx, float ry, float rotation,
                              boolean largeArc, boolean sweep, float x, float y) {
        // An arc whose end point equals its start draws nothing, as SVG specifies.
        if (x0 == x && y0 == y) {
            return;
        }
        // A zero radius turns the arc into a straight line to the end point.
        if (rx == 0 || ry == 0) {
            path.lineTo(x, y);
            return;
        }
        double rX = Math.abs(rx);
        double rY = Math.abs(ry);
        double phi = Math.toRadians(rotation);
        double cos = Math.cos(phi);
        double sin = Math.sin(phi);
        double halfDx = (x0 - x) / 2.0;
        double halfDy = (y0 - y) / 2.0;
        // (x1, y1) is half the chord, rotated back into the ellipse's unrotated frame.
        double x1 = cos * halfDx + sin * halfDy;
        double y1 = -sin * halfDx + cos * halfDy;

        // Radii too small to reach the end point are scaled up.
        double lambda = (x1 * x1) / (rX * rX) + (y1 * y1) / (rY * rY);
        if (lambda > 1) {
            // From (0, 0) to (10, 0) with rx = ry = 2: x1 = -5, lambda = 25/4, and both radii grow
            // by a factor of 2.5 to 5, just enough to span the chord.
            rX *= Math.sqrt(lambda);
            rY *= Math.sqrt(lambda);
        }
        double numerator = rX * rX * rY * rY - rX * rX * y1 * y1 - rY * rY * x1 * x1;
        double denominator = rX * rX * y1 * y1 + rY * rY * x1 * x1;
        // The max guards against small negative values from rounding, and the sign picks one of
        // the two possible centers. For (0, 0) to (10, 0) with radius 5 the numerator is 0, so the
        // center is the chord midpoint (5, 0).
        double coefficient = Math.sqrt(Math.max(0, numerator / denominator)) * (largeArc == sweep ? -1 : 1);
        double centerX1 = coefficient * rX * y1 / rY;
        double centerY1 = -coefficient * rY * x1 / rX;
        double centerX = cos * centerX1 - sin * centerY1 + (x0 + x) / 2.0;
        double centerY = sin * centerX1 + cos * centerY1 + (y0 + y) / 2.0;

        double ux = (x1 - centerX1) / rX;
        double uy = (y1 - centerY1) / rY;
        double vx = (-x1 - centerX1) / rX;
        double vy = (-y1 - centerY1) / rY;
        // start is the angle of the start point on the unit circle around the center, and extent
        // is the signed angle from there to the end point.
        double start = Math.atan2(uy, ux);
        double extent = Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
        // A false sweep means decreasing angles. In the example u = (-1, 0) and v = (1, 0), so
        // start = π and extent = π; a true sweep keeps π, and a false one turns it into -π, the
        // other half circle.
        if (!sweep && extent > 0) {
            extent -= 2 * Math.PI;
        } else if (sweep && extent < 0) {
            extent += 2 * Math.PI;
        }

        // At most a quarter turn per curve.
        int segments = (int) Math.ceil(Math.abs(extent) / (Math.PI / 2));
        double delta = extent / segments;
        // 4/3·tan(delta/4) is the usual handle length for a cubic approximating a unit-circle arc;
        // for a quarter turn it is about 0.5523. The half circle in the example becomes two such
        // segments.
        double t = 4.0 / 3.0 * Math.tan(delta / 4);
        for (int i = 0; i < segments; i++) {
            double a1 = start + i * delta;
            double a2 = a1 + delta;
            double cos1 = Math.cos(a1), sin1 = Math.sin(a1);
            double cos2 = Math.cos(a2), sin2 = Math.sin(a2);
            // These are the first control point, the second control point and the end of the
            // unit-circle segment, scaled by the radii; the segment starts at the path's current
            // point.
            double[] p = {
                    rX * (cos1 - t * sin1), rY * (sin1 + t * cos1),
                    rX * (cos2 + t * sin2), rY * (sin2 - t * cos2),
                    rX * cos2, rY * sin2};
            float[] mapped = new float[6];
            for (int j = 0; j < 6; j += 2) {
                // Each point is rotated by the ellipse's rotation and moved to the center.
                mapped[j] = (float) (centerX + cos * p[j] - sin * p[j + 1]);
                mapped[j + 1] = (float) (centerY + sin * p[j] + cos * p[j + 1]);
            }
            path.cubicTo(mapped[0], mapped[1], mapped[2], mapped[3], mapped[4], mapped[5]);
        }
    }

    /**
     * @param transform a transform attribute: matrix, translate, scale, rotate, skewX and skewY,
     *                  applied right to left as SVG does
     */
    public static Matrix parseTransform(String transform) {
        // The preConcat at the end of each pass means later transforms act on points first:
        // "translate(10) scale(2)" maps (1, 1) to (2, 2) and then to (12, 2).
        Matrix matrix = new Matrix();
        Reader reader = new Reader(transform);
        while (reader.hasMore()) {
            // The loop's hasMore already skipped leading separators; an empty or unknown name
            // still passes expect and then throws in the default branch.
            String name = reader.name();
            reader.expect('(');
            List<Float> args = new ArrayList<>();
            // Arguments run up to ')'; any other character fails inside number.
            while (reader.hasMore() && reader.peek() != ')') {
                args.add(reader.number());
            }
            reader.expect(')');

            Matrix next = new Matrix();
            switch (name) {
                case "matrix":
                    // SVG lists a b c d e f by columns, while setValues takes rows, so the order
                    // is a c e, then b d f, then the fixed last row.
                    next.setValues(new float[]{arg(args, 0, null), arg(args, 2, null), arg(args, 4, null),
                            arg(args, 1, null), arg(args, 3, null), arg(args, 5, null), 0, 0, 1});
                    break;
                case "translate":
                    // translate's y defaults to 0, scale's y defaults to its x, and rotate turns
                    // about the origin unless a pivot is given.
                    next.setTranslate(arg(args, 0, null), arg(args, 1, 0f));
                    break;
                case "scale":
                    next.setScale(arg(args, 0, null), arg(args, 1, arg(args, 0, null)));
                    break;
                case "rotate":
                    next.setRotate(arg(args, 0, null), arg(args, 1, 0f), arg(args, 2, 0f));
                    break;
                case "skewX":
                    // Skew angles are in degrees and become tangent factors: skewX(45) shears x by
                    // 1.0 per unit of y.
                    next.setSkew((float) Math.tan(Math.toRadians(arg(args, 0, null))), 0);
                    break;
                case "skewY":
                    next.setSkew(0, (float) Math.tan(Math.toRadians(arg(args, 0, null))));
                    break;
                default:
                    throw new SvgException("Invalid transform: " + transform);
            }
            matrix.preConcat(next);
        }
        return matrix;
    }

    /**
     * A null missing value marks the argument as required.
     */
    private static float arg(List<Float> args, int index, Float missing) {
        if (index < args.size()) {
            return args.get(index);
        }
        if (missing == null) {
            throw new SvgException("Missing transform argument");
        }
        return missing;
    }

    /**
     * Draws the fills of rect, circle, ellipse, polyline, polygon and path elements, inside
     * g groups and their transforms, into a Picture. The picture is as large as the root's viewBox
     * (or width and height) in user units. Fills are drawn without anti-aliasing, so every pixel
     * has exactly the color of one element. Other elements, and anything inside defs, are not
     * drawn.
     */
    public static class Handler extends DefaultHandler {
        /**
         * A single Paint serves every fill; its color is set just before each draw.
         */
        private final Paint paint = new Paint();
        /** Fill color per open element, null for none. */
        private final List<Integer> fills = new ArrayList<>();
        private Picture picture;
        private Canvas canvas;
        /**
         * Counts the open elements inside a defs element, defs included; while it is positive,
         * tags only change this count, so the fill stack and the canvas saves stay untouched.
         */
        private int hiddenDepth;

        public Handler() {
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(false);
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) {
            if (hiddenDepth > 0 || name.equals("defs")) {
                hiddenDepth++;
                return;
            }
            // Black is the initial fill at the root; below it each element inherits its parent's
            // entry, which may be null for "none".
            Integer fill = fills.isEmpty() ? Integer.valueOf(Color.BLACK) : fills.get(fills.size() - 1);
            String fillValue = attributes.getValue("fill");
            if (fillValue != null) {
                fill = parseFill(fillValue, fill);
            }

            // The first element seen is the root: it sets up the picture, takes no save, and its
            // own transform and shape are not applied.
            if (canvas == null) {
                begin(attributes);
            } else {
                // Each nested element saves, so its transform reaches only its descendants until
                // endElement restores.
                canvas.save();
                String transform = attributes.getValue("transform");
                if (transform != null) {
                    canvas.concat(parseTransform(transform));
                }
                Path shape = shape(name, attributes);
                // With no shape (a g, for example) or a null fill nothing is drawn, but the
                // transform and fill still apply to the children.
                if (shape != null && fill != null) {
                    paint.setColor(fill);
                    canvas.drawPath(shape, paint);
                }
            }
            // The root's fill is pushed as well, so the stack depth always equals the number of
            // open visible elements.
            fills.add(fill);
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            if (hiddenDepth > 0) {
                hiddenDepth--;
                return;
            }
            fills.remove(fills.size() - 1);
            // An empty stack after the pop means the root has closed; the root took no save, so
            // ending the recording takes the place of a restore.
            if (fills.isEmpty()) {
                picture.endRecording();
            } else {
                canvas.restore();
            }
        }

        private void begin(Attributes attributes) {
            float width = number(attributes, "width", 0);
            float height = number(attributes, "height", 0);
            float[] viewBox = null;
            String viewBoxValue = attributes.getValue("viewBox");
            if (viewBoxValue != null) {
                Reader reader = new Reader(viewBoxValue);
                // The four values are min-x, min-y, width and height, and they override the width
                // and height attributes.
                viewBox = new float[]{reader.number(), reader.number(), reader.number(), reader.number()};
                width = viewBox[2];
                height = viewBox[3];
            }
            picture = new Picture();
            // Sizes round up: a width of 100.5 records a picture 101 pixels wide.
            canvas = picture.beginRecording((int) Math.ceil(width), (int) Math.ceil(height));
            if (viewBox != null) {
                // The shift puts the viewBox corner at pixel (0, 0): with viewBox "50 20 100 100",
                // user point (50, 20) is drawn at the top-left.
                canvas.translate(-viewBox[0], -viewBox[1]);
            }
        }

        private static Path shape(String name, Attributes attributes) {
            Path path = new Path();
            switch (name) {
                case "rect": {
                    float x = number(attributes, "x", 0);
                    float y = number(attributes, "y", 0);
                    RectF rect = new RectF(x, y, x + number(attributes, "width", 0),
                            y + number(attributes, "height", 0));
                    // A missing rx or ry takes the other's value.
                    float rx = number(attributes, "rx", number(attributes, "ry", 0));
                    float ry = number(attributes, "ry", rx);
                    // Corner radii are capped at half the side, so an rx of 30 on a 40-wide rect
                    // becomes 20. With only ry="5" given, both radii are 5.
                    path.addRoundRect(rect, Math.min(rx, rect.width() / 2), Math.min(ry, rect.height() / 2), Path.Direction.CW);
                    return path;
                }
                case "circle": {
                    float r = number(attributes, "r", 0);
                    path.addCircle(number(attributes, "cx", 0), number(attributes, "cy", 0), r, Path.Direction.CW);
                    return path;
                }
                case "ellipse": {
                    float cx = number(attributes, "cx", 0);
                    float cy = number(attributes, "cy", 0);
                    float rx = number(attributes, "rx", 0);
                    float ry = number(attributes, "ry", 0);
                    path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
                    return path;
                }
                case "polyline":
                case "polygon": {
                    String points = attributes.getValue("points");
                    Reader reader = new Reader(points == null ? "" : points);
                    // A missing or empty points list gives an empty path; an odd count of numbers
                    // makes the last number call throw.
                    if (reader.hasMore()) {
                        path.moveTo(reader.number(), reader.number());
                    }
                    while (reader.hasMore()) {
                        path.lineTo(reader.number(), reader.number());
                    }
                    if (name.equals("polygon")) {
                        path.close();
                    }
                    return path;
                }
                case "path": {
                    String d = attributes.getValue("d");
                    // A path without d draws nothing.
                    return d == null ? null : parsePath(d);
                }
                default:
                    return null;
            }
        }

        /**
         * Reads a length, ignoring any unit after the number.
         */
        private static float number(Attributes attributes, String name, float missing) {
            String value = attributes.getValue(name);
            // "12px" reads as 12 and "50%" as 50; the unit is dropped.
            return value == null ? missing : new Reader(value).number();
        }

        /**
         * @return the color of a fill value, null for "none", and the inherited fill for values
         * it cannot read (such as "inherit" or a gradient)
         */
        private static Integer parseFill(String value, Integer inherited) {
            value = value.trim();
            if (value.equals("none")) {
                return null;
            }
            try {
                if (value.startsWith("#") && value.length() == 4) {
                    // Three-digit hex has each digit doubled, so "#f0a" becomes "#ff00aa", which
                    // Color.parseColor accepts.
                    value = value.replaceAll("(\\w)", "$1$1");
                } else if (value.startsWith("rgb(")) {
                    Reader reader = new Reader(value.substring(4));
                    // Components are truncated to int. A percentage such as "rgb(50%, 0%, 0%)"
                    // fails at the '%' and falls back to the inherited fill.
                    return Color.rgb((int) reader.number(), (int) reader.number(), (int) reader.number());
                }
                return Color.parseColor(value);
            } catch (IllegalArgumentException | SvgException e) {
                return inherited;
            }
        }
    }

    /**
     * Reads numbers, flags and names from SVG attribute values. Whitespace and commas separate
     * tokens, and a number ends where the next one visibly starts ("1-2", "1.5.5").
     */
    private static final class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        /**
         * Skips separators and tells whether anything is left.
         */
        boolean hasMore() {
            // Commas count as whitespace, so "1,,2" reads as two numbers.
            while (pos < text.length() && (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == ',')) {
                pos++;
            }
            return pos < text.length();
        }

        /**
         * Callers check hasMore first; peek and next do no bounds check, so String.charAt throws
         * StringIndexOutOfBoundsException at the end.
         */
        char peek() {
            return text.charAt(pos);
        }

        char next() {
            return text.charAt(pos++);
        }

        void expect(char c) {
            // expect goes through hasMore, so whitespace before the expected character is skipped:
            // "rotate (45)" parses.
            if (!hasMore() || next() != c) {
                throw new SvgException("Expected '" + c + "' in: " + text);
            }
        }

        String name() {
            int start = pos;
            while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
                pos++;
            }
            // This returns an empty string when no letter stands at the position.
            return text.substring(start, pos);
        }

        /**
         * An arc flag is one character, so "0 0 1110.0" is the flags 0 and 1 then 110.0.
         */
        boolean flag() {
            if (hasMore()) {
                char c = next();
                if (c == '0' || c == '1') {
                    return c == '1';
                }
            }
            throw new SvgException("Invalid flag in: " + text);
        }

        float number() {
            // The call skips separators; at the end of the text no digits follow, so the count
            // stays zero and the method throws.
            hasMore();
            int start = pos;
            if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '+')) {
                pos++;
            }
            // A leading dot is allowed: ".5" has no integer digits but one fraction digit. A lone
            // "-" or "." throws.
            int digits = skipDigits();
            if (pos < text.length() && text.charAt(pos) == '.') {
                pos++;
                digits += skipDigits();
            }
            if (digits == 0) {
                throw new SvgException("Invalid number in: " + text);
            }
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                // "2e3" reads as 2000, while "3e" stops before the e and reads as 3.
                int mark = pos++;
                if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '+')) {
                    pos++;
                }
                if (skipDigits() == 0) {
                    // Not an exponent, e.g. the unit "em" of a length.
                    pos = mark;
                }
            }
            // The substring holds only a sign, digits, a dot and a complete exponent, so
            // Float.parseFloat accepts it.
            return Float.parseFloat(text.substring(start, pos));
        }

        private int skipDigits() {
            int start = pos;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
            return pos - start;
        }
    }
}
