/*
 * Checks Shape's hit-testing on small SVG documents. parse wraps a body in a 400 by 300 svg root,
 * and at asks findId for the id of the region containing a point, passing STORES and an exclusion
 * pattern. The cases cover each shape element, rounded corners, group and element transforms,
 * exclusion of a group by id, and the parse error for an ellipse with only one radius.
 */
package in.ubee.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShapeTest {

    /**
     * The region ids in these tests are single lowercase letters.
     */
    private static final Pattern STORES = Pattern.compile("[a-z]");
    /**
     * No id in these documents contains "none", so passing NONE excludes nothing.
     */
    private static final Pattern NONE = Pattern.compile("none");

    private static Shape parse(String body) throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"300\">" + body + "</svg>";
        return Shape.parse(SvgElement.parse(new ByteArrayInputStream(svg.getBytes(Charset.forName("UTF-8")))));
    }

    private static String at(Shape shape, float x, float y, Pattern excluded) {
        return shape.findId(new PointF(x, y), STORES, excluded);
    }

    @Test
    public void findIdReturnsTheRegionHoldingThePoint() throws Exception {
        Shape map = parse("<g id=\"floor\">"
                + "<rect id=\"a\" x=\"10\" y=\"10\" width=\"80\" height=\"60\"/>"
                + "<rect id=\"b\" x=\"110\" y=\"10\" width=\"80\" height=\"60\" rx=\"20\"/>"
                + "<polygon id=\"c\" points=\"210,10 290,10 250,70\"/>"
                + "<path id=\"d\" d=\"M310 10 h80 v60 z\"/>"
                + "<circle id=\"e\" cx=\"50\" cy=\"150\" r=\"30\"/>"
                + "<ellipse id=\"f\" cx=\"150\" cy=\"150\" rx=\"40\" ry=\"20\"/>"
                + "<g id=\"wing\" transform=\"translate(200,100)\"><rect id=\"g\" x=\"0\" y=\"0\" width=\"50\" height=\"50\"/></g>"
                + "</g><g id=\"hidden\"><rect id=\"x\" x=\"100\" y=\"220\" width=\"40\" height=\"40\"/></g>");

        assertEquals("a", at(map, 50, 40, NONE));
        assertEquals("b", at(map, 150, 40, NONE));
        // Corner radius 20 puts the arc's centre at (130, 30). The point (112, 12) is about 25.5
        // from that centre, which lies outside the arc.
        assertNull(at(map, 112, 12, NONE)); // cut off by the rounded corner
        assertEquals("c", at(map, 250, 30, NONE));
        // At y 60 the triangle's left edge is at x 243.3, so x 215 lies outside it.
        assertNull(at(map, 215, 60, NONE));
        assertEquals("d", at(map, 380, 20, NONE));
        // The path closes along the diagonal from (310, 10) to (390, 70). At x 320 that diagonal
        // is at y 17.5, so (320, 60) lies below it and outside, while (380, 20) lies inside.
        assertNull(at(map, 320, 60, NONE));
        assertEquals("e", at(map, 50, 175, NONE));
        // The point (50, 175) is 25 from the circle's centre, inside radius 30. The point (75,
        // 175) is about 35.4 away, outside.
        assertNull(at(map, 75, 175, NONE));
        assertEquals("f", at(map, 185, 150, NONE));
        // (35/40)² is about 0.77, inside the ellipse. Adding (15/20)², which is 0.5625, gives
        // about 1.33, outside.
        assertNull(at(map, 185, 165, NONE));
        // The group's translate moves the rectangle to x 200–250, y 100–150. Its untranslated spot
        // at (25, 125) then holds nothing.
        assertEquals("g", at(map, 225, 125, NONE));
        assertNull(at(map, 25, 125, NONE));
        assertEquals("x", at(map, 120, 240, NONE));
        // Excluding the group's id also hides the rectangle inside it.
        assertNull(at(map, 120, 240, Pattern.compile("hidden")));
    }

    @Test
    public void anElementsOwnTransformMovesItsShape() throws Exception {
        Shape map = parse("<rect id=\"k\" x=\"10\" y=\"110\" width=\"20\" height=\"20\" transform=\"scale(2)\"/>"
                + "<circle id=\"h\" cx=\"0\" cy=\"0\" r=\"10\" transform=\"translate(300,200) scale(2)\"/>"
                + "<circle id=\"i\" cx=\"420\" cy=\"330\" r=\"20\" transform=\"rotate(30 420 330)\"/>");

        // scale(2) doubles both the position and the size, to x 20–60, y 220–260.
        assertEquals("k", at(map, 50, 250, NONE));
        assertEquals("h", at(map, 318, 200, NONE));
        // The centre moves to (300, 200) with radius 20. The point (318, 200) is 18 away, inside,
        // and (316, 216) is about 22.6 away, outside.
        assertNull(at(map, 316, 216, NONE));
        // The circle lies wholly beyond the 400 by 300 canvas yet is still found, so hits are not
        // clipped to the svg size.
        assertEquals("i", at(map, 435, 330, NONE)); // 15 from the centre of a rotated circle of radius 20
    }

    @Test(expected = SvgException.class)
    public void anEllipseNeedsBothRadii() throws Exception {
        // An ellipse given only rx fails to parse with SvgException.
        parse("<ellipse id=\"f\" cx=\"150\" cy=\"150\" rx=\"40\"/>");
    }
}
