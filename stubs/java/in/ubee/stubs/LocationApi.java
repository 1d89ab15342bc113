// Stands in for the location server (/v2): locate matches a wifi scan against the stored crowd fingerprints (nearest match).
package in.ubee.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * POST /location/locate with {"wifi":[{"bssid","rssi"}, ...], ...}. Of the fingerprints that hear at
 * least one of the scanned access points, the nearest by signal distance (an access point heard on
 * one side only counts as -100 dBm on the other) gives the answer: its retail, floor, x and y with
 * the retail's lat and lng, or, for an uploaded place, the place's lat and lng.
 */
final class LocationApi implements StubServer.Api {

    private static final double MISSING_RSSI = -100;
    /** The accuracy of every fix, in metres. */
    private static final double ACCURACY = 3;

    private final MapsApi maps;

    LocationApi(MapsApi maps) {
        this.maps = maps;
    }

    @Override
    public StubServer.Reply handle(String method, String[] path, Map<String, String> query, String body)
            throws JSONException {
        if (path.length != 2 || !path[0].equals("location") || !path[1].equals("locate")) {
            throw new StubServer.Fail(404, "not_found");
        }
        if (!method.equals("POST")) {
            throw new StubServer.Fail(405, "location.unimplemented_http_method");
        }
        Map<String, Double> scan = new HashMap<>();
        try {
            JSONArray wifi = new JSONObject(body).optJSONArray("wifi");
            for (int i = 0; wifi != null && i < wifi.length(); i++) {
                JSONObject reading = wifi.getJSONObject(i);
                scan.put(reading.getString("bssid").toLowerCase(), reading.getDouble("rssi"));
            }
        } catch (JSONException e) {
            throw new StubServer.Fail(400, "location.request_invalid");
        }

        MapsApi.Fingerprint nearest = null;
        double best = Double.MAX_VALUE;
        for (MapsApi.Fingerprint f : maps.fingerprints()) {
            double d = distance(f.wifi, scan);
            if (!Collections.disjoint(f.wifi.keySet(), scan.keySet()) && d < best) {
                nearest = f;
                best = d;
            }
        }
        if (nearest == null) {
            throw new StubServer.Fail(404, "location.unable_to_locate");
        }
        JSONObject location = new JSONObject()
                .put("accuracy", ACCURACY)
                .put("provider", "wifi")
                .put("distance", best);
        if (nearest.retailId == null) {
            location.put("lat", nearest.lat).put("lng", nearest.lng);
        } else {
            location.put("map_id", nearest.retailId).put("floor", nearest.floor).put("x", nearest.x).put("y", nearest.y);
            JSONObject retail = maps.retail(nearest.retailId);
            if (retail != null) {
                location.put("lat", retail.getDouble("lat")).put("lng", retail.getDouble("lng"));
            }
        }
        return StubServer.json(200, location);
    }

    /** Euclidean distance in dBm over the access points either side heard. */
    private static double distance(Map<String, Double> a, Map<String, Double> b) {
        Set<String> bssids = new HashSet<>(a.keySet());
        bssids.addAll(b.keySet());
        double sum = 0;
        for (String bssid : bssids) {
            double d = value(a, bssid) - value(b, bssid);
            sum += d * d;
        }
        return Math.sqrt(sum);
    }

    private static double value(Map<String, Double> scan, String bssid) {
        Double rssi = scan.get(bssid);
        return rssi == null ? MISSING_RSSI : rssi;
    }
}
