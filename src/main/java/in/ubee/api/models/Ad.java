package in.ubee.api.models;

import in.ubee.api.ads.AdType;
import in.ubee.models.exceptions.InvalidMappingException;
import in.ubee.private_.ModelParser;

import org.json.JSONObject;

/**
 * An ad the app holds itself, e.g. to show it with AdView.loadFrom(Ad) without a request.
 */
public class Ad {

    private final AdResponse data;

    /**
     * @param json the ad object as the ads server sends it
     * @param type the kind of ad the JSON describes
     */
    public Ad(JSONObject json, AdType type) throws InvalidMappingException {
        data = ModelParser.parse(json, type);
    }

    public AdResponse getData() {
        return data;
    }
}
