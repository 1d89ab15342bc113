package in.ubee.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An area of a retail, such as a store. Its id is the id of its region in the map's SVG.
 */
public class Store {

    private final String id;
    private final String name;

    private Store(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static List<Store> parseList(JSONArray array) throws JSONException {
        List<Store> stores = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            stores.add(new Store(array.getJSONObject(i)));
        }
        return stores;
    }
}
