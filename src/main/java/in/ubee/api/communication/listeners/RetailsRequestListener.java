package in.ubee.api.communication.listeners;

import in.ubee.api.exception.UbeeAPIException;
import in.ubee.models.Retail;

import java.util.List;

/**
 * Receives a list of retails, on the main thread.
 */
public interface RetailsRequestListener {

    void onRequestFinished(List<Retail> result);

    void onRequestFailed(UbeeAPIException error);
}
