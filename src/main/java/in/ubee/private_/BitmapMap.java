/*
 * Turns an SVG tree into a lookup bitmap in which each region can be identified by its pixel
 * color. loadSvg gives every element with an unset fill its own encoded color, parses the modified
 * element and renders it into an RGB_565 bitmap sized to the device memory class. colorAt then
 * maps a point in drawing units to the stored color. colorAt uses the scale set by the most recent
 * render, so its lookups match only that render.
 */
package in.ubee.private_;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.IOException;

import org.xml.sax.InputSource;

public class BitmapMap {
    private final Context context;
    private float scale;
    private Bitmap bitmap;
    private int idCounter;

    /**
     * Elements with a default fill get encodeColor(1) = 0x000008; unset fills start at
     * encodeColor(2), so they do not reuse this value.
     */
    public static final int defaultColor = encodeColor(1);

    public BitmapMap(Context context) {
        this.context = context;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public void loadSvg(SvgElement element) throws SvgException, IOException {
        idCounter = 0;
        element.prepare();
        assignFills(element, null);

        SvgDocument doc =
                SvgParser.parse(
                        new InputSource(element.openStream()), new SvgParser.Handler());
        // The old bitmap is recycled before the new one is rendered, so the two are not held at
        // once.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = render(doc.toDrawable());
    }

    public Bitmap render(Drawable drawable) {
        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int maxHeap = am.getMemoryClass();
        // Pixel budget is 0.8 of the memory class in bytes, at 2 bytes a pixel (RGB_565). Example:
        // 64 gives 25.6e6, so a 10000 x 10000 drawing scales by about 0.506, and it is never enlarged.
        float targetSize = maxHeap * 0.8f * 1e6f / 2;

        scale = (float)Math.min(1, Math.sqrt(
                targetSize / (drawable.getIntrinsicHeight() * drawable.getIntrinsicWidth())));
        Bitmap bitmap = Bitmap.createBitmap(
                (int)(drawable.getIntrinsicWidth() * scale),
                (int)(drawable.getIntrinsicHeight() * scale),
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Walks the tree depth-first. An element with neither flag inherits its parent's fill and has
     * it written explicitly; a null fill leaves the attribute untouched.
     */
    private void assignFills(SvgElement current, String parentFill) {
        String fill = null;
        if (current.hasDefaultFill()) {
            fill = "#" + String.format("%06X", defaultColor);
        } else if (current.hasUnsetFill()) {
            idCounter++;
            fill = "#" + String.format("%06X", encodeColor(idCounter + 1));
        } else {
            fill = parentFill;
        }

        if (fill != null) {
            current.setAttribute("fill", fill);
        }

        for (SvgElement elem : current.children()) {
            assignFills(elem, fill);
        }
    }

    /**
     * Spreads the low 16 bits of value into the top 5, 6 and 5 bits of the blue, green and red
     * bytes, matching RGB_565 channel widths. Example: 1 gives 0x000008 and 2 gives 0x000010; bits
     * above 0xFFFF are dropped.
     */
    private static int encodeColor(int value) {
        int r = value & 0x1F; // 5 bits
        int g = value & 0x7E0; // 6 bits
        int b = value & 0xF800; // 5 bits

        return (b << 8) | (g << 5) | (r << 3);
    }

    public int colorAt(float x, float y) {
        int ix = (int)(x * scale);
        int iy = (int)(y * scale);

        if (bitmap == null) {
            return defaultColor;
        } else {
            if (ix >= 0 && ix < bitmap.getWidth() && iy >= 0 && iy < bitmap.getHeight()) {
                return bitmap.getPixel(ix, iy) & 0xFFFFFF;
            } else {
                return 0x0;
            }
        }
    }
}
