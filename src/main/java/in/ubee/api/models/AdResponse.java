package in.ubee.api.models;

import in.ubee.models.exceptions.InvalidMappingException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad as the ads server sends it. Serializable, so it travels in intent extras.
 */
public class AdResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Name of the default click target in the ad JSON; also the key reported for it. */
    private static final String CLICK_URL = "click_url";

    private final String clickUrl;
    /** Click targets of single elements, by key: native element names or keys in html links. */
    private final HashMap<String, String> clickUrls = new HashMap<>();
    private final String html;
    /** URL of the retails taking this ad's offer, with {lat}, {lng} and {limit} to fill in */
    private final String retailsUrl;
    private long requestTime;

    public AdResponse(JSONObject json) throws InvalidMappingException {
        try {
            clickUrl = getString(json, CLICK_URL);
            html = getString(json, "html");
            retailsUrl = getString(json, "retails_url");
            JSONObject urls = json.optJSONObject("click_urls");
            if (urls != null) {
                Iterator<String> keys = urls.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    clickUrls.put(key, urls.getString(key));
                }
            }
        } catch (JSONException e) {
            throw new InvalidMappingException("Invalid JSONMapping for ad", e);
        }
    }

    /** @return the string under key, or null when absent or JSON null */
    protected static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /** @return the click target stored under key, or null */
    public String getUrl(String key) {
        return clickUrls.get(key);
    }

    /** @return key when the ad has a click target under it, else null */
    public String getKey(String key) {
        return clickUrls.containsKey(key) ? key : null;
    }

    public String getDefaultUrl() {
        return clickUrl;
    }

    public String getDefaultKey() {
        return CLICK_URL;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /** @return the html content, or null when the ad has none */
    public String getHtml() {
        return html;
    }

    /** @return the template searched by Ubee.requestNearestRetailsByOffer, or null */
    public String getRetailsUrl() {
        return retailsUrl;
    }

    /**
     * Holds the analytics record id of the request that fetched this ad (AdLoader passes it), so
     * the impression, click and web view events are stored on the same record.
     */
    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public long getRequestTime() {
        return requestTime;
    }
}
