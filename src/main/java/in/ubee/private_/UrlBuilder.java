/*
 * Builds URLs. It wraps android's Uri.Builder to parse and rebuild a URL, and it appends a
 * parameter map to a URL as a query string. For each value, toQueryString writes arrays and
 * collections as one key with comma-joined values, and anything else as key=value. Every key and
 * value is UTF-8 URL-encoded.
 */
package in.ubee.private_;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UrlBuilder {
    private final Uri.Builder uriBuilder;

    public UrlBuilder() {
        uriBuilder = new Uri.Builder();
    }

    public UrlBuilder(String url) {
        this.uriBuilder = Uri.parse(url).buildUpon();
    }

    @Override
    public String toString() {
        return this.uriBuilder.build().toString();
    }

    public static String toQueryString(String url, HashMap<String, Object> map) throws JSONException, UnsupportedEncodingException {

        StringBuilder sb = new StringBuilder(url);

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // A null map value throws NullPointerException here.
            if (value.getClass().isArray()) {
                Object[] values = (Object[]) value;
                // Empty arrays and collections add nothing, not even the key.
                if (values.length > 0) {
                    UrlBuilder.appendArray(sb, values, key);
                }
            } else if (value instanceof Collection<?>) {
                Collection<?> collection = (Collection<?>) value;
                if (collection.size() > 0) {
                    appendCollection(sb, collection, key);
                }
            } else {
                // Uses ? for the first parameter and & after it, and a URL that already has a
                // query gets &. "/a" with {q: "x y"} gives "/a?q=x+y". Parameter order follows
                // HashMap iteration, which is unspecified.
                sb.append(sb.toString().contains("?") ? '&' : '?');
                sb.append(String.format("%s=%s", encode(key), encode(value.toString())));
            }
        }

        return sb.toString();
    }

    static void appendArray(StringBuilder sb, Object[] array, String key) throws UnsupportedEncodingException, JSONException {
        sb.append(sb.toString().contains("?") ? '&' : '?');
        sb.append(encode(key));
        sb.append("=");
        final int length = array.length;

        for (int i = 0; i < length; i++) {
            Object value = array[i];

            if (value != null) {
                sb.append(encode(value.toString()));
                // Separator commas are added unencoded, while commas inside values become %2C, so
                // the two stay distinct. [1, null, 3] gives key=1,3.
                if (i + 1 != length) sb.append(',');
            }
        }
        // Drops the separator that a null last element leaves behind.
        if (sb.charAt(sb.length() - 1) == ',') sb.setLength(sb.length() - 1);
    }

    private static void appendCollection(StringBuilder sb, Collection<?> collection, String key) throws UnsupportedEncodingException, JSONException {
        sb.append(sb.toString().contains("?") ? '&' : '?');
        sb.append(encode(key));
        sb.append("=");
        final int size = collection.size();
        int index = 0;

        for (Object value : collection) {
            if (value != null) {
                sb.append(encode(value.toString()));
                if (index + 1 != size) sb.append(',');
            }
            index++;
        }
        // An element list that is all null leaves "key=" with no trimming.
        if (sb.charAt(sb.length() - 1) == ',') sb.setLength(sb.length() - 1);
    }

    public static String encode(String value) throws UnsupportedEncodingException {
        // UTF-8 is a charset every Java platform must support, so the declared exception is not
        // expected in practice.
        return URLEncoder.encode(value, "UTF-8");
    }
}
