package in.ubee.api.communication.listeners;

import in.ubee.api.exception.UbeeAPIException;
import in.ubee.models.MapImage;

/**
 * Receives the image of a retail map, on the main thread.
 */
public interface RetailMapImageRequestListener {

    void onRequestFinished(MapImage result);

    void onRequestFailed(UbeeAPIException error);
}
