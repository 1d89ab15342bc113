package in.ubee.models;

import in.ubee.models.exceptions.InvalidMappingException;
import in.ubee.models.util.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A located position: coordinates, and a position on a retail's map (map id = retail id, x and y
 * in map units, floor) when the fix was matched to one. A new result holds no location.
 */
public class LocationResult implements Jsonable {

    private static final long serialVersionUID = 1L;

    private String mapId;
    private Double latitude;
    private Double longitude;
    private float x;
    private float y;
    private int floor;
    private double accuracy;
    private String provider = "";
    private double distance;
    private long timestamp;
    private boolean fineEnabled;
    private float heading;

    public boolean hasLocation() {
        return hasCoordinates() || isSensorFix();
    }

    public boolean hasCoordinates() {
        return latitude != null && longitude != null;
    }

    /**
     * @return true when the result carries a position on a retail's map
     */
    public boolean isSensorFix() {
        return mapId != null;
    }

    /**
     * @return the id of the retail whose maps hold x, y and floor, or null
     */
    public String getMapId() {
        return mapId;
    }

    /** @return the latitude, or null when unknown */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /** @return the longitude, or null when unknown */
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    /** @return the accuracy radius in metres */
    public double getAccuracy() {
        return accuracy;
    }

    /** @return the source of the fix, never null */
    public String getProvider() {
        return provider;
    }

    /** @return the distance the server reports for the fix, 0 when it sent none */
    public double getDistance() {
        return distance;
    }

    /** @return the time of the result in ms */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** @return the time the position was fixed in ms, the same as getTimestamp() */
    public long getFixTime() {
        return timestamp;
    }

    public void setFineEnabled(boolean fineEnabled) {
        this.fineEnabled = fineEnabled;
    }

    /** @return the heading in radians relative to the map, in [-π, π] */
    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("map_id", mapId).put("lat", latitude).put("lng", longitude)
                    .put("x", x).put("y", y).put("floor", floor).put("accuracy", accuracy)
                    .put("provider", provider).put("distance", distance).put("timestamp", timestamp)
                    .put("fine_enabled", fineEnabled).put("heading", heading);
        } catch (JSONException e) {
            // Only a non-finite number is refused; the fields written before it stay.
        }
        return json;
    }

    @Override
    public void parseFromJSON(JSONObject json) throws InvalidMappingException {
        try {
            mapId = json.isNull("map_id") ? null : json.getString("map_id");
            latitude = json.isNull("lat") ? null : json.getDouble("lat");
            longitude = json.isNull("lng") ? null : json.getDouble("lng");
            x = (float) json.optDouble("x", 0);
            y = (float) json.optDouble("y", 0);
            floor = json.optInt("floor");
            accuracy = json.optDouble("accuracy", 0);
            provider = json.optString("provider");
            distance = json.optDouble("distance", 0);
        } catch (JSONException e) {
            throw new InvalidMappingException("Invalid JSONMapping for LocationResult", e);
        }
    }
}
