package in.ubee.private_;

import android.graphics.Bitmap;
import android.widget.ImageView;

import in.ubee.api.UbeeSdk;

import java.lang.ref.WeakReference;

/**
 * Loads an image URL into an ImageView in the background. A failure is only logged.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void loadImage(ImageView imageView, final String url) {
        // The view is held weakly, so a pending load does not keep a closed screen alive.
        final WeakReference<ImageView> viewReference = new WeakReference<>(imageView);

        UbeeSdk.getInstance(imageView.getContext()).loadImage(url, new ResultCallback<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap result) {
                TaskScheduler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView view = viewReference.get();
                        if (view != null) {
                            view.setImageBitmap(result);
                        }
                    }
                });
            }

            @Override
            public void onFailure(SdkException error) {
                ConsoleLogger.warn("Image " + url + " could not be loaded. " + error.getFormattedMessage());
            }
        });
    }
}
