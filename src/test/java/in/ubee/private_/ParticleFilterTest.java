package in.ubee.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import in.ubee.Await;
import in.ubee.models.RetailMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The filter on r1's ground floor (stubs/data/maps/m1.svg, 10 units a metre): the corridor is
 * open, store s1 spans x 20-140 and s2 x 260-380, both over y 20-110.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticleFilterTest {

    private final List<FloorPoint> estimates = new Vector<>();
    private ParticleFilter filter;

    @Before
    public void setUp() throws Exception {
        Context context = Await.initSdk();
        MapProperties map = new MapProperties();
        map.loadProperties(new JSONObject("{\"map_scale\": 10, \"rotation\": 0}"), "r1");
        map.setRetailMaps(RetailMap.parseList(new JSONArray("[{\"id\": \"m1\", \"floor\": 0}]")));
        RealTimeLocator locator = new RealTimeLocator(context, map, null) {
            @Override
            public void setAnchor(FloorPoint anchor) {
                estimates.add(anchor);
            }

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                throw new AssertionError(ex);
            }
        };
        filter = new ParticleFilter(map, context, locator);
        filter.start();
    }

    @After
    public void tearDown() {
        filter.stop();
    }

    /** Seeds the filter with the floor's map around a fix, and waits for its estimate. */
    void seed(float x, float y, double radius) throws Exception {
        filter.loadMap(new FloorPoint(x, y, 0), radius, "r1", true);
        Await.until(() -> estimates.size() == 1);
    }

    @Test
    public void convergesOnRepeatedFixes() throws Exception {
        seed(200, 60, 100);
        for (int i = 0; i < 6; i++) {
            filter.updateWithWifi(new FloorPoint(200, 240, 0), 50);
        }
        Await.until(() -> estimates.size() == 7);
        // The estimate has moved to the fixes, and the filter keeps its best 1000 particles.
        int count = 0;
        for (SensorReading particle : filter) {
            count++;
        }
        FloorPoint estimate = estimates.get(6);
        assertEquals(200, estimate.getX(), 10);
        assertEquals(240, estimate.getY(), 10);
        assertEquals(1000, count);
    }

    @Test
    public void movesOnlyWhereTheMapAllows() throws Exception {
        seed(100, 65, 10);
        // From store s1 a move of 16 m ends in the corridor or in store s2: only the first stay.
        filter.moveParticles(new Vector2D(160, 0));
        Await.until(() -> estimates.size() == 2);
        int count = 0;
        for (SensorReading particle : filter) {
            count++;
            assertTrue(particle.getSensorData().getX() >= 250 && particle.getSensorData().getX() < 260);
        }
        assertTrue(count > 0);
    }

    private static SvgElement svg(String svg) throws Exception {
        return SvgElement.parse(new ByteArrayInputStream(svg.getBytes(Charset.forName("UTF-8"))));
    }

    @Test
    public void mapBitmapFitsTheHeapAndGoesWithAFailedRender() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // On a device with a 1 MB memory class a 2000 x 1000 drawing still fits, at 2 bytes a pixel.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(1);
        BitmapMap grid = new BitmapMap(context);
        Picture large = new Picture();
        large.beginRecording(2000, 1000);
        large.endRecording();
        assertTrue(grid.render(new PictureDrawable(large)).getByteCount() < 1 << 20);

        // A map with no size cannot be drawn: the previous map's bitmap is not kept either.
        grid.loadSvg(svg("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"300\"><rect x=\"20\" y=\"20\" width=\"120\" height=\"90\"/></svg>"));
        assertTrue(grid.hasBitmap());
        try {
            grid.loadSvg(svg("<svg xmlns=\"http://www.w3.org/2000/svg\"/>"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(grid.hasBitmap());
        assertEquals(BitmapMap.defaultColor, grid.colorAt(50, 50));
    }
}
