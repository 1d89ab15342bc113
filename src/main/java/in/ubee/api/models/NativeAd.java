/*
 * Extends the base ad parsing with eight optional text and image fields read from the same JSON
 * object. None is required, so an absent or JSON-null key leaves its field null and the matching
 * getter returns null.
 */
package in.ubee.api.models;

import in.ubee.models.exceptions.InvalidMappingException;

import org.json.JSONObject;

/**
 * An ad whose parts are bound to the ub_* child views of an AdView. Each part is optional.
 */
public class NativeAd extends AdResponse {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String description;
    private final String highlight;
    private final String expiration;
    private final String offer;
    private final String buttonText;
    private final String imageUrl;
    private final String iconUrl;

    public NativeAd(JSONObject json) throws InvalidMappingException {
        // The base constructor parses the click targets and html first; if it throws
        // InvalidMappingException, none of the fields below are read.
        super(json);
        // The names are the click keys of the matching child views (AdContentView).
        title = getString(json, "title");
        description = getString(json, "ad_text");
        highlight = getString(json, "highlight_text");
        expiration = getString(json, "exp");
        offer = getString(json, "offer_text");
        buttonText = getString(json, "button_text");
        // getString relies on optString, so a non-string value such as a number comes back as its
        // string form rather than failing.
        imageUrl = getString(json, "iurl");
        iconUrl = getString(json, "icon_url");
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getHighlight() {
        return highlight;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getOffer() {
        return offer;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
