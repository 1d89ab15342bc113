/*
 * Builds fresh header maps for JSON, any-type, HTML and HTTP Basic requests, and matches MIME
 * types against wildcard patterns. getJsonPostHeaders extends getJsonHeaders with a body type.
 * getBasicAuthHeaders sets a form-encoded Content-Type, which fits the client-credentials grant
 * string as a request body.
 */
package in.ubee.private_;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;

import org.apache.http.HttpStatus;

/**
 * Each call returns a new map, so callers can add entries without affecting later calls.
 */
public final class HttpHeaders implements HttpStatus {

    public static HashMap<String, String> getJsonHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }

    public static HashMap<String, String> getJsonPostHeaders() {
        HashMap<String, String> headers = getJsonHeaders();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        return headers;
    }

    public static HashMap<String, String> getAnyHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        return headers;
    }

    public static HashMap<String, String> getHtmlHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "text/html");
        // The first call may block while UserAgent computes the value and caches it.
        headers.put("User-Agent", UserAgent.getUserAgent(context));
        return headers;
    }

    public static HashMap<String, String> getBasicAuthHeaders(String key, String secret) {
        HashMap<String, String> headers = new HashMap<>();

        // NO_WRAP keeps the encoded text on one line, since a line break would split the header
        // value.
        String authorization = Base64.encodeToString(
                (key + ":" + secret).getBytes(), Base64.NO_WRAP);

        authorization = "Basic " + authorization;
        headers.put("Authorization", authorization);
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        return headers;
    }

    public static String getClientCredentialsGrant() {
        return "grant_type=client_credentials";
    }

    public static boolean matchesMimeType(String pattern, String mimeType) {
        String[] patterns = pattern.split("/");
        String[] parts = mimeType.split("/");

        if (patterns[0].contains("*")) {
            patterns[0] = patterns[0].replace("*", ".*");
        }

        if (patterns[1].contains("*")) {
            patterns[1] = patterns[1].replace("*", ".*");
        }

        // String.matches must cover the whole part, so "image" does not match the pattern "im".
        return parts[0].matches(patterns[0])
                && parts[1].matches(patterns[1]);
    }
}
