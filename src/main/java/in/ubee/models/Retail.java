/*
 * Parses the maps server's list of retails: parseList builds one Retail per array element through
 * the private constructor, so a Retail is only made from JSON.
 */
package in.ubee.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place with indoor maps, as listed by the maps server.
 */
public class Retail {

    private final String id;
    private final String name;

    /**
     * The id is required and a missing one throws JSONException; the name falls back to null, so
     * getName may return null.
     */
    private Retail(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * An element that is not an object, or that lacks an id, fails the whole list; an empty array
     * gives an empty list.
     */
    public static List<Retail> parseList(JSONArray array) throws JSONException {
        List<Retail> retails = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            retails.add(new Retail(array.getJSONObject(i)));
        }
        return retails;
    }
}
