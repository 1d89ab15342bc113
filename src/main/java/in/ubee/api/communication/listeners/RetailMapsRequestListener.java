package in.ubee.api.communication.listeners;

import in.ubee.api.exception.UbeeAPIException;
import in.ubee.models.RetailMap;

import java.util.List;

/**
 * Receives the maps of a retail, one per floor, on the main thread.
 */
public interface RetailMapsRequestListener {

    void onRequestFinished(List<RetailMap> result);

    void onRequestFailed(UbeeAPIException error);
}
