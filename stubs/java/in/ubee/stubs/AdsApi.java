// Stands in for the ads server (/api/v3): ads by type from ads.json, categories, the retails nearest a point that take an offer, user data uploads.
package in.ubee.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * POST /ad_for and /feed answer the first ad of ads.json whose kind is the requested "type"'s
 * (display, native, notification, interstitial) and which shares a category with the request's
 * "categories" when it names any. "{server}" in ads.json becomes this server's base URL.
 */
final class AdsApi implements StubServer.Api {

    private static final double EARTH_RADIUS_M = 6371000;

    private final JSONObject data = parse(StubServer.text("/ads.json").replace("{server}", StubServer.base()));
    private final JSONArray categories = StubServer.array("/categories.json");
    private final MapsApi maps;

    AdsApi(MapsApi maps) {
        this.maps = maps;
    }

    @Override
    public StubServer.Reply handle(String method, String[] path, Map<String, String> query, String body)
            throws JSONException {
        switch (String.join("/", path)) {
            case "ad_for":
            case "feed":
                StubServer.expect("POST", method);
                return StubServer.json(200, ad(body));
            case "categories":
                StubServer.expect("GET", method);
                JSONArray list = new JSONArray();
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    list.put(new JSONObject()
                            .put("id", category.getString("id"))
                            .put("name", StubServer.localized(category.getJSONObject("names"), query.get("locale"))));
                }
                return StubServer.json(200, list);
            case "retails/near/push":
                StubServer.expect("GET", method);
                return StubServer.json(200, nearestRetails(query));
            case "user_data":
                StubServer.expect("POST", method);
                // Analytics and error records; they stay in the request log.
                return StubServer.json(200, new JSONObject());
            default:
                throw new StubServer.Fail(404, "not_found");
        }
    }

    private JSONObject ad(String body) throws JSONException {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            throw new StubServer.Fail(400, "advertisement.invalid_request");
        }
        String kind = data.getJSONObject("types").optString(request.optString("type"), null);
        if (kind == null) {
            throw new StubServer.Fail(400, "advertisement.invalid_style_type");
        }
        Set<String> wanted = new HashSet<>();
        JSONArray asked = request.optJSONArray("categories");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            Object category = asked.get(i);
            wanted.add(category instanceof JSONObject ? ((JSONObject) category).optString("id") : String.valueOf(category));
        }
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject entry = ads.getJSONObject(i);
            if (entry.getString("kind").equals(kind) && (wanted.isEmpty() || shares(entry.getJSONArray("categories"), wanted))) {
                return entry.getJSONObject("ad");
            }
        }
        throw new StubServer.Fail(404, "advertisement.no_ad_available", data.optJSONObject("no_fill_config"));
    }

    /** ?ad_id=&lat=&lng=&limit=: the offer's retails, nearest first, at most limit. */
    private JSONArray nearestRetails(Map<String, String> query) throws JSONException {
        JSONObject offer = null;
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getJSONObject("ad").getString("id").equals(query.get("ad_id"))) {
                offer = ads.getJSONObject(i);
            }
        }
        if (offer == null) {
            throw new StubServer.Fail(404, "advertisement.not_found");
        }
        final double lat;
        final double lng;
        int limit;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lng = Double.parseDouble(query.get("lng"));
            limit = Integer.parseInt(query.get("limit"));
        } catch (NumberFormatException | NullPointerException e) {
            throw new StubServer.Fail(400, "advertisement.invalid_request");
        }
        List<JSONObject> retails = new ArrayList<>();
        JSONArray ids = offer.optJSONArray("retails");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject retail = maps.retail(ids.getString(i));
            if (retail != null) {
                retails.add(retail);
            }
        }
        retails.sort((a, b) -> Double.compare(
                distance(lat, lng, a.optDouble("lat"), a.optDouble("lng")),
                distance(lat, lng, b.optDouble("lat"), b.optDouble("lng"))));
        JSONArray nearest = new JSONArray();
        for (int i = 0; i < retails.size() && i < limit; i++) {
            nearest.put(retails.get(i));
        }
        return nearest;
    }

    private static boolean shares(JSONArray categories, Set<String> wanted) {
        for (int i = 0; i < categories.length(); i++) {
            if (wanted.contains(categories.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException("ads.json", e);
        }
    }
}
