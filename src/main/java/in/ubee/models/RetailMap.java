/*
 * Parses the floor maps of a retail and picks one by floor: parseList turns each array element
 * into a RetailMap through the private constructor, and getRetailMapByFloor scans such a list in
 * order.
 */
package in.ubee.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map of one floor of a retail.
 */
public class RetailMap {

    private final String id;
    private final int floor;
    private final String name;

    /**
     * The id and floor are required, so a missing one throws JSONException; the name is optional
     * and becomes null.
     */
    private RetailMap(JSONObject json) throws JSONException {
        id = json.getString("id");
        floor = json.getInt("floor");
        name = json.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public int getFloor() {
        return floor;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the first map of the floor, or null when none matches or the list is null
     */
    public static RetailMap getRetailMapByFloor(List<RetailMap> retailMaps, int floor) {
        // When two maps share a floor, the earlier one wins; for floors [0, 1, 1] and floor 1, the
        // second element is returned.
        if (retailMaps != null) {
            for (RetailMap retailMap : retailMaps) {
                if (retailMap.floor == floor) {
                    return retailMap;
                }
            }
        }
        return null;
    }

    /**
     * One bad element fails the whole parse, and no partial list is returned.
     */
    public static List<RetailMap> parseList(JSONArray array) throws JSONException {
        List<RetailMap> retailMaps = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            retailMaps.add(new RetailMap(array.getJSONObject(i)));
        }
        return retailMaps;
    }
}
