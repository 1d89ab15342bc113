package in.ubee.private_;

import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

/**
 * A rendered SVG, one SVG user unit per pixel.
 */
public class SvgDocument {
    private final Picture picture;

    SvgDocument(Picture picture) {
        this.picture = picture;
    }

    /**
     * @return a drawable whose intrinsic size is the SVG's size in user units
     */
    public Drawable toDrawable() {
        return new PictureDrawable(picture);
    }
}
