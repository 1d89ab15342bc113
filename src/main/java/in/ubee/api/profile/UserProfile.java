package in.ubee.api.profile;

import org.json.JSONObject;

import in.ubee.models.util.Jsonable;

/**
 * Targeting data about the app's user, sent with ad requests. It holds no fields yet, so it is
 * written as an empty JSON object.
 */
public class UserProfile implements Jsonable {

    private static final long serialVersionUID = 1L;

    @Override
    public JSONObject parseToJSON() {
        return new JSONObject();
    }

    @Override
    public void parseFromJSON(JSONObject json) {
    }

    /**
     * Profiles without fields are all alike, so a request saved and loaded again equals itself.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof UserProfile;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
