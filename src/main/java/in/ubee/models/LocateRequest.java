package in.ubee.models;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The input of one locate: a wifi scan and, when known, a coarse position to geocode. Two
 * requests with the same readings and position are equal.
 */
public class LocateRequest {

    private final List<ScanResult> scanResults;
    private Double latitude;
    private Double longitude;
    private String address;

    public LocateRequest(List<ScanResult> scanResults) {
        this.scanResults = scanResults == null ? new ArrayList<ScanResult>() : scanResults;
    }

    /**
     * @return true when there are readings to send to the location server
     */
    public boolean isDirect() {
        return !scanResults.isEmpty();
    }

    /**
     * Sets a coarse position, which enables its geocoding before the locate.
     */
    public void setCoarseLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean isGeocodeEnabled() {
        return latitude != null && longitude != null;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * @param address the geocoded address of the coarse position
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return the locate body: {"wifi": [{"bssid", "ssid", "rssi", "frequency"}], and "lat",
     * "lng" and "address" when known}
     */
    public JSONObject parseToJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray wifi = new JSONArray();
            for (ScanResult scan : scanResults) {
                wifi.put(new JSONObject().put("bssid", scan.BSSID).put("ssid", scan.SSID)
                        .put("rssi", scan.level).put("frequency", scan.frequency));
            }
            json.put("wifi", wifi).put("lat", latitude).put("lng", longitude).put("address", address);
        } catch (JSONException e) {
            // Only a non-finite number is refused; the fields written before it stay.
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LocateRequest)) {
            return false;
        }
        LocateRequest other = (LocateRequest) obj;
        if (other.scanResults.size() != scanResults.size() || !equal(latitude, other.latitude)
                || !equal(longitude, other.longitude)) {
            return false;
        }
        for (int i = 0; i < scanResults.size(); i++) {
            ScanResult a = scanResults.get(i);
            ScanResult b = other.scanResults.get(i);
            if (!equal(a.BSSID, b.BSSID) || a.level != b.level) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = scanResults.size();
        for (ScanResult scan : scanResults) {
            hash = 31 * hash + scan.level;
        }
        return hash;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
