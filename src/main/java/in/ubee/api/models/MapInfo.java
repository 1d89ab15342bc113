package in.ubee.api.models;

import org.json.JSONObject;

/**
 * Service levels of a retail's map, as its navigation data gives them in "cs_level".
 */
public interface MapInfo {

    int COARSE_LEVEL = 1;

    int FINE_LEVEL = 2;

    interface Loadable extends MapInfo {

        void loadProperties(JSONObject chunk, String mapId);
    }
}
