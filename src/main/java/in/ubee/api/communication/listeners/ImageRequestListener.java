package in.ubee.api.communication.listeners;

import android.graphics.Bitmap;

import in.ubee.api.exception.UbeeAPIException;

/**
 * Receives a retail image, on the main thread.
 */
public interface ImageRequestListener {

    void onRequestFinished(Bitmap result);

    void onRequestFailed(UbeeAPIException error);
}
