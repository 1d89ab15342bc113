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
    private final double latitude;
    private final double longitude;

    private Retail(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.optString("name", null);
        latitude = json.optDouble("lat");
        longitude = json.optDouble("lng");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** @return the latitude, or NaN when unknown */
    public double getLatitude() {
        return latitude;
    }

    /** @return the longitude, or NaN when unknown */
    public double getLongitude() {
        return longitude;
    }

    public static List<Retail> parseList(JSONArray array) throws JSONException {
        List<Retail> retails = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            retails.add(new Retail(array.getJSONObject(i)));
        }
        return retails;
    }
}
