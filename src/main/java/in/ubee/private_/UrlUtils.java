package in.ubee.private_;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads URLs.
 */
public class UrlUtils {

    private UrlUtils() {
    }

    /** @return the decoded query parameters of url, by name (the first value of each) */
    public static Map<String, String> parseParams(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
