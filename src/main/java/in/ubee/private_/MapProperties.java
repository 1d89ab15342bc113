/*
 * Holds one map's geometry and service level parsed from a JSON chunk, and converts distances and
 * movement vectors from meters into the map's frame. loadProperties resets every parsed field
 * before reading, so a reload never keeps values from a previous map. It also clears retailMaps,
 * which must be set afterwards for isLoaded to report true. Getters substitute neutral defaults,
 * scale 1 and rotation 0, for absent values, and transform builds on them.
 */
package in.ubee.private_;

import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.models.MapInfo;
import in.ubee.models.RetailMap;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the properties of a map.
 */
public class MapProperties implements MapInfo.Loadable {

    private static final String TAG = LogTags.forClass(MapProperties.class);

    /**
     * Map scale.
     */
    private Double mapScale = null;

    /**
     * Map rotation in radians.
     */
    private Double rotation = null;

    /**
     * Service level.
     */
    private int csLevel;

    private String mapId = null;
    private List<RetailMap> retailMaps;

    private Double latitude;
    private Double longitude;

    public MapProperties() {
    }

    @Override
    public void loadProperties(JSONObject chunk, String mapId) {
        try {
            setMapId(mapId);

            // The reset happens before the null check, so a null chunk leaves every parsed value
            // at its default while still taking the new mapId.
            mapScale = null;
            rotation = null;
            csLevel = 0;
            retailMaps = null;
            latitude = null;
            longitude = null;

            if (chunk == null) {
                return;
            }

            if (chunk.has("map_scale")) {
                mapScale = chunk.getDouble("map_scale");
            }

            if (chunk.has("rotation")) {
                // The chunk gives degrees; for example 90 becomes about 1.5708 radians.
                rotation = Math.toRadians(chunk.getDouble("rotation"));
            }

            if (chunk.has("cs_level")) {
                csLevel = chunk.getInt("cs_level");
            }

            if (chunk.has("lat")) {

                setLatitude(chunk.getDouble("lat"));
            }

            if (chunk.has("lng")) {
                setLongitude(chunk.getDouble("lng"));
            }

        } catch (JSONException e) {
            if (SdkConfig.verboseLogging) {
                Log.e(TAG, "bad map properties json", e);
            }
        }
    }

    public double getScale() {
        return mapScale != null ? mapScale : 1;
    }

    /**
     * @return true if SDK is in test mode
     * or service level >= FINE_LEVEL
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isFineEnabled() {

        if (SdkConfig.testMode) {
            return true;
        }

        // csLevel is 0 when the chunk lacks cs_level, so such a map passes this check only if
        // FINE_LEVEL is at most 0.
        if (csLevel >= FINE_LEVEL) {
            return true;
        }

        return false;
    }

    /**
     * @return true if SDK is in test mode
     * or service level >= COARSE_LEVEL
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isCoarseEnabled() {

        if (SdkConfig.testMode) {
            return true;
        }

        if (csLevel >= COARSE_LEVEL) {
            return true;
        }

        return false;
    }

    public double getRotation() {
        return rotation != null ? rotation : 0;
    }

    public double toMapUnits(double meters) {
        // Uses the stored scale directly rather than getScale; for example, scale 2.5 turns 2
        // meters into 5 map units.
        return meters * mapScale;
    }

    public boolean isLoaded() {
        // Requires both rotation and map_scale in the last chunk plus a setRetailMaps call after
        // loadProperties.
        return rotation != null && mapScale != null && retailMaps != null;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public List<RetailMap> getRetailMaps() {
        return retailMaps;
    }

    public void setRetailMaps(List<RetailMap> retailMaps) {
        this.retailMaps = retailMaps;
    }

    public Vector2D transform(Vector2D move) {
        // Works on a new vector, so the caller's move is left unchanged.
        Vector2D result = new Vector2D(move.getX(), move.getY());

        result.rotate(getRotation());
        // A quarter turn: x takes the negated y, and y the old x.
        result.rotate(Math.PI / 2);
        // Example: move (1, 0) with rotation 0 and scale 2 becomes (0, 1) after the quarter turn
        // and (0, 2) after scaling.
        result.multiply(getScale());
        return result;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
