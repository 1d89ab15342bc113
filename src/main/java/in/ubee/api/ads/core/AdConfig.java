package in.ubee.api.ads.core;

import in.ubee.models.exceptions.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "config" block the ads server may send with an ad or an error: when the next notification
 * ad request is due and how often requests repeat, both in milliseconds.
 */
public class AdConfig {

    private final long nextRequestDelay;
    private final long requestInterval;

    public AdConfig(JSONObject config) throws InvalidMappingException {
        try {
            nextRequestDelay = config.getLong("next_request_delay");
            requestInterval = config.getLong("request_interval");
        } catch (JSONException e) {
            throw new InvalidMappingException("Invalid JSONMapping for AdConfig", e);
        }
    }

    /** @return milliseconds from now until the next request */
    public long getNextRequestDelay() {
        return nextRequestDelay;
    }

    /** @return milliseconds between requests */
    public long getRequestInterval() {
        return requestInterval;
    }
}
