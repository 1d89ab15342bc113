// Stands in for the maps server (/api/v1): retails, their images, floor maps and SVGs, stores, navigation data and crowd fingerprints.
package in.ubee.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves retails.json, navigation_data.json, retail_maps.json, areas.json, images/ and maps/, and
 * keeps the crowd fingerprints (seeded from fingerprints.json, then every upload) for locate.
 */
final class MapsApi implements StubServer.Api {

    /**
     * One stored fingerprint: a wifi scan taken at a point of a retail's floor, or, with a null
     * retailId, at a labelled place (an uploaded retail data) known by its lat and lng.
     */
    static final class Fingerprint {
        final String retailId;
        final double x;
        final double y;
        final int floor;
        final double lat;
        final double lng;
        final Map<String, Double> wifi;

        Fingerprint(String retailId, double x, double y, int floor, double lat, double lng, Map<String, Double> wifi) {
            this.retailId = retailId;
            this.x = x;
            this.y = y;
            this.floor = floor;
            this.lat = lat;
            this.lng = lng;
            this.wifi = wifi;
        }
    }

    private final JSONArray retails = StubServer.array("/retails.json");
    private final JSONObject navigation = StubServer.object("/navigation_data.json");
    private final JSONObject retailMaps = StubServer.object("/retail_maps.json");
    private final JSONObject areas = StubServer.object("/areas.json");
    private final List<Fingerprint> fingerprints = new ArrayList<>();

    MapsApi() {
        store(StubServer.text("/fingerprints.json"));
    }

    @Override
    public StubServer.Reply handle(String method, String[] path, Map<String, String> query, String body)
            throws JSONException {
        if (path.length == 2 && path[0].equals("crowd") && path[1].equals("fingerprints")) {
            StubServer.expect("POST", method);
            store(body);
            return StubServer.json(201, new JSONObject());
        }
        if (!path[0].equals("retails")) {
            throw new StubServer.Fail(404, "not_found");
        }
        StubServer.expect("GET", method);
        if (path.length == 1) {
            return StubServer.json(200, retails);
        }
        String retailId = path[1];
        if (retail(retailId) == null) {
            throw new StubServer.Fail(404, "retail.not_found");
        }
        // The path after the retail id, with a map id written "{map}".
        StringBuilder rest = new StringBuilder();
        for (int i = 2; i < path.length; i++) {
            rest.append(i > 2 ? "/" : "").append(i == 3 && path[2].equals("retail_maps") ? "{map}" : path[i]);
        }
        switch (rest.toString()) {
            case "image":
                return png(retailId + ".png");
            case "image/thumb":
                return png(retailId + "_thumb.png");
            case "navigation_data":
                return StubServer.json(200, navigation.getJSONObject(retailId));
            case "retail_maps":
                JSONArray list = new JSONArray();
                for (JSONObject map : maps(retailId)) {
                    list.put(new JSONObject()
                            .put("id", map.getString("id"))
                            .put("floor", map.getInt("floor"))
                            .put("name", map.getString("name")));
                }
                return StubServer.json(200, list);
            case "retail_maps/{map}/image/svg":
                return svg(retailId, path[3]);
            case "areas":
                return StubServer.json(200, stores(retailId, query.get("locale")));
            default:
                throw new StubServer.Fail(404, "not_found");
        }
    }

    /** The retail's JSON as /retails lists it, or null. */
    JSONObject retail(String id) {
        for (int i = 0; i < retails.length(); i++) {
            JSONObject retail = retails.optJSONObject(i);
            if (retail.optString("id").equals(id)) {
                return retail;
            }
        }
        return null;
    }

    /** A copy of the stored fingerprints. */
    List<Fingerprint> fingerprints() {
        synchronized (fingerprints) {
            return new ArrayList<>(fingerprints);
        }
    }

    /**
     * Takes {"fingerprints":[...]} or one fingerprint object (the raw body stays in the request log).
     * Those with a "wifi" list of {"bssid","rssi"} and either a "map_id" (retail id), "x", "y" and
     * optional "floor", or (a place: "label", "address") "lat" and "lng", are kept for locate.
     */
    private void store(String body) {
        List<Fingerprint> parsed = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(body);
            JSONArray list = root.has("fingerprints") ? root.getJSONArray("fingerprints") : new JSONArray().put(root);
            if (list.length() == 0) {
                throw new JSONException("no fingerprint");
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                JSONArray wifi = item.optJSONArray("wifi");
                if (wifi != null && wifi.length() > 0 && (item.has("map_id") || item.has("lat") && item.has("lng"))) {
                    Map<String, Double> scan = new HashMap<>();
                    for (int j = 0; j < wifi.length(); j++) {
                        JSONObject reading = wifi.getJSONObject(j);
                        scan.put(reading.getString("bssid").toLowerCase(), reading.getDouble("rssi"));
                    }
                    parsed.add(new Fingerprint(item.optString("map_id", null), item.optDouble("x", 0),
                            item.optDouble("y", 0), item.optInt("floor", 0), item.optDouble("lat"), item.optDouble("lng"), scan));
                }
            }
        } catch (JSONException e) {
            throw new StubServer.Fail(422, "crowd_fingerprint.invalid");
        }
        synchronized (fingerprints) {
            fingerprints.addAll(parsed);
        }
    }

    private List<JSONObject> maps(String retailId) {
        List<JSONObject> maps = new ArrayList<>();
        JSONArray list = retailMaps.optJSONArray(retailId);
        for (int i = 0; list != null && i < list.length(); i++) {
            maps.add(list.optJSONObject(i));
        }
        return maps;
    }

    private StubServer.Reply svg(String retailId, String mapId) {
        for (JSONObject map : maps(retailId)) {
            if (map.optString("id").equals(mapId)) {
                byte[] svg = map.has("svg") ? StubServer.resource("/maps/" + map.optString("svg")) : null;
                if (svg == null) {
                    throw new StubServer.Fail(404, "retail_map.vectorial_image_not_found");
                }
                return new StubServer.Reply(200, "image/svg+xml", svg);
            }
        }
        throw new StubServer.Fail(404, "retail_map.not_found");
    }

    private JSONArray stores(String retailId, String locale) throws JSONException {
        JSONArray stores = new JSONArray();
        JSONArray list = areas.optJSONArray(retailId);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject area = list.getJSONObject(i);
            stores.put(new JSONObject()
                    .put("id", area.getString("id"))
                    .put("name", StubServer.localized(area.getJSONObject("names"), locale))
                    .put("floor", area.getInt("floor"))
                    .put("map_id", area.getString("map_id")));
        }
        return stores;
    }

    private static StubServer.Reply png(String name) {
        byte[] image = StubServer.resource("/images/" + name);
        if (image == null) {
            throw new StubServer.Fail(404, "retail.image_not_found");
        }
        return new StubServer.Reply(200, "image/png", image);
    }
}
