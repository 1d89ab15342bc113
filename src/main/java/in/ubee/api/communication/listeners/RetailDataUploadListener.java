package in.ubee.api.communication.listeners;

import in.ubee.api.exception.UbeeAPIException;

/**
 * Told, on the main thread, whether a retail data upload was accepted.
 */
public interface RetailDataUploadListener {

    void onRequestFinished();

    void onRequestFailed(UbeeAPIException error);
}
