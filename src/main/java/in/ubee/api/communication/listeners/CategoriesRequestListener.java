package in.ubee.api.communication.listeners;

import in.ubee.api.exception.UbeeAPIException;
import in.ubee.models.Category;

import java.util.List;

/**
 * Receives the ads categories, on the main thread.
 */
public interface CategoriesRequestListener {

    void onRequestFinished(List<Category> result);

    void onRequestFailed(UbeeAPIException error);
}
