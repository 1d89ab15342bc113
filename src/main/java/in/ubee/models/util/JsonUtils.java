/*
 * Static helpers that move strings between org.json arrays and Java collections.
 */
package in.ubee.models.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collection;
import java.util.Set;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The values go into the array in the collection's iteration order.
     */
    public static JSONArray toJsonArray(Collection<String> values) {
        return new JSONArray(values);
    }

    /**
     * Adds every string of array to set.
     */
    public static void fillSet(JSONArray array, Set<String> set) throws JSONException {
        // Duplicates collapse into one set entry; if getString throws, the strings added before it
        // stay in set.
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
    }
}
