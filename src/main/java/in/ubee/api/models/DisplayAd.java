/*
 * Rejects at construction any ad whose html AdResponse found absent or JSON null, so every
 * DisplayAd holds content to load.
 */
package in.ubee.api.models;

import in.ubee.models.exceptions.InvalidMappingException;

import org.json.JSONObject;

/**
 * A banner ad: html content shown in an AdWebView.
 */
public class DisplayAd extends AdResponse {

    private static final long serialVersionUID = 1L;

    public DisplayAd(JSONObject json) throws InvalidMappingException {
        super(json);
        if (getHtml() == null) {
            throw new InvalidMappingException("Display ad without html content");
        }
    }
}
