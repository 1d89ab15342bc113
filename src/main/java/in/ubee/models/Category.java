/*
 * Converts ads categories between the server's JSON arrays and Category objects, and back into
 * arrays for requests. Equality and hashing use the id alone, so categories that differ only in
 * name count as duplicates in sets and maps.
 */
package in.ubee.models;

import in.ubee.models.exceptions.InvalidMappingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ads category, as listed by the ads server and sent back in ad requests. Two categories with
 * the same id are equal.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    private Category(JSONObject json) throws JSONException {
        // getString throws when "id" is missing, and parseListFromJSONArray passes that exception
        // on, so one bad entry fails the whole list.
        id = json.getString("id");
        // An absent name becomes null rather than an empty string.
        name = json.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static List<Category> parseListFromJSONArray(JSONArray array) throws JSONException {
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            categories.add(new Category(array.getJSONObject(i)));
        }
        return categories;
    }

    public static JSONArray parseListToJSONArray(List<Category> categories) throws InvalidMappingException {
        JSONArray array = new JSONArray();
        try {
            for (Category category : categories) {
                // Putting a null name removes the key, so a category without a name is written
                // with only its "id".
                array.put(new JSONObject().put("id", category.id).put("name", category.name));
            }
        } catch (JSONException e) {
            throw new InvalidMappingException("Invalid category", e);
        }
        return array;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Category && id.equals(((Category) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
