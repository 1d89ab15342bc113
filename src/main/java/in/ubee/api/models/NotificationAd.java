package in.ubee.api.models;

import in.ubee.models.exceptions.InvalidMappingException;

import org.json.JSONObject;

/**
 * An ad shown as a system notification: title, message and image, opening either its url (when
 * an app handles it) or its html content.
 */
public class NotificationAd extends AdResponse {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String message;
    private final String url;
    private final String imageUrl;

    public NotificationAd(JSONObject json) throws InvalidMappingException {
        super(json);
        title = getString(json, "title");
        message = getString(json, "message");
        url = getString(json, "url");
        imageUrl = getString(json, "iurl");
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /** @return the link the notification opens, or null */
    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
