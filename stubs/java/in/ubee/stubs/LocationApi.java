// Stands in for the location server (/v2): locate matches a wifi scan against the stored crowd fingerprints (k nearest neighbours).
package in.ubee.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * POST /location/locate with {"wifi":[{"bssid","rssi"}, ...], ...}. The fingerprints that hear at
 * least one of the scanned access points are ranked by signal distance (an access point heard on
 * one side only counts as -100 dBm on the other). The nearest one picks the retail, its K nearest
 * on that retail vote the floor, and those on the floor give x/y weighted by 1/(d*d+1). When the
 * nearest one is an uploaded place, the answer is the place's lat and lng.
 */
final class LocationApi implements StubServer.Api {

    private static final int K = 3;
    private static final double MISSING_RSSI = -100;
    /** Wifi fixes are never better than about this, in metres. */
    private static final double MIN_ACCURACY = 3;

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

        final Map<MapsApi.Fingerprint, Double> distance = new HashMap<>();
        List<MapsApi.Fingerprint> candidates = new ArrayList<>();
        for (MapsApi.Fingerprint f : maps.fingerprints()) {
            if (!Collections.disjoint(f.wifi.keySet(), scan.keySet())) {
                candidates.add(f);
                distance.put(f, distance(f.wifi, scan));
            }
        }
        if (candidates.isEmpty()) {
            throw new StubServer.Fail(404, "location.unable_to_locate");
        }
        candidates.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));

        MapsApi.Fingerprint nearest = candidates.get(0);
        if (nearest.retailId == null) {
            return StubServer.json(200, new JSONObject()
                    .put("lat", nearest.lat)
                    .put("lng", nearest.lng)
                    .put("accuracy", MIN_ACCURACY)
                    .put("provider", "wifi")
                    .put("distance", distance.get(nearest))
                    .put("timestamp", System.currentTimeMillis()));
        }
        List<MapsApi.Fingerprint> neighbours = new ArrayList<>();
        Map<Integer, Integer> votes = new HashMap<>();
        int floor = nearest.floor;
        for (MapsApi.Fingerprint f : candidates) {
            if (nearest.retailId.equals(f.retailId) && neighbours.size() < K) {
                neighbours.add(f);
                int count = votes.merge(f.floor, 1, Integer::sum);
                if (count > votes.get(floor)) {
                    floor = f.floor;
                }
            }
        }

        double sum = 0;
        double x = 0;
        double y = 0;
        for (MapsApi.Fingerprint f : neighbours) {
            if (f.floor == floor) {
                double d = distance.get(f);
                double w = 1 / (d * d + 1);
                sum += w;
                x += w * f.x;
                y += w * f.y;
            }
        }
        x /= sum;
        y /= sum;
        double spread = 0;
        for (MapsApi.Fingerprint f : neighbours) {
            if (f.floor == floor) {
                double d = distance.get(f);
                spread += ((f.x - x) * (f.x - x) + (f.y - y) * (f.y - y)) / (d * d + 1);
            }
        }
        double accuracy = Math.max(MIN_ACCURACY, Math.sqrt(spread / sum) / maps.scale(nearest.retailId));

        JSONObject retail = maps.retail(nearest.retailId);
        JSONObject location = new JSONObject()
                .put("map_id", nearest.retailId)
                .put("floor", floor)
                .put("x", x)
                .put("y", y)
                .put("accuracy", accuracy)
                .put("provider", "wifi")
                .put("distance", distance.get(nearest))
                .put("timestamp", System.currentTimeMillis());
        if (retail != null) {
            location.put("lat", retail.getDouble("lat")).put("lng", retail.getDouble("lng"));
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
