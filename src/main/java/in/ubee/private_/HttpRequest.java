/*
 * Builds and runs one HTTP request over HttpURLConnection on the calling thread. A request is made
 * from a method code and a URL, may be formatted, rebuilt or given bearer authorization, and is
 * then run by execute. execute checks a shared response cache, network state and a shared token
 * store before send opens the connection. Non-2xx bodies are parsed as JSON error codes and
 * offered to ErrorHandlers before an exception is thrown. The cache and tokens are static and
 * shared by all requests. cancel may come from another thread and works through the volatile state
 * and connection fields.
 */
package in.ubee.private_;

import android.content.Context;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequest {
    /**
     * Used for both the connect and read timeouts, in milliseconds.
     */
    private static final int TIMEOUT_MS = 30000;

    /** Response bodies of cacheable GETs by URL; null until setCacheSize. */
    private static LruCache<String, byte[]> cache;

    /** Access tokens by token URL and key, with their expiry time. */
    private static final Map<String, String> tokens = new HashMap<>();
    /**
     * Keyed like tokens. Holds the epoch milliseconds after which the token is fetched again.
     */
    private static final Map<String, Long> tokenExpiries = new HashMap<>();

    // 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
    private final int method;
    /**
     * Rewritten by format and buildUrl, and used as the cache key.
     */
    private String url;
    /**
     * Created from url on the first buildUrl and then kept, so a format call after that does not
     * reach it.
     */
    private UrlBuilder uriBuilder;

    /**
     * Written by cancel and by execute's finally block. It is volatile so that a cancel from
     * another thread is seen by send.
     */
    private volatile TaskState state = TaskState.INACTIVE;
    /**
     * Kept so that cancel can disconnect the connection in use from another thread.
     */
    private volatile HttpURLConnection connection;
    private HttpRequest tokenRequest;
    private String key;
    private String secret;
    /**
     * Set only when an error body parses as JSON; otherwise the value from an earlier failure
     * stays.
     */
    private JSONObject errorBody;

    public HttpRequest(int method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * Copies only the method and URL. Token settings, state and builder start fresh, so
     * getAccessToken can rerun the shared token request.
     */
    public HttpRequest(HttpRequest request) {
        this.method = request.method;
        this.url = request.url;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(0, url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(1, url);
    }

    /**
     * Any code outside 1 to 3 falls back to GET.
     */
    public String getMethod() {
        switch (method) {
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 3:
                return "DELETE";
            default:
                return "GET";
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * The current url is the format string, so "/users/%s" with 42 gives "/users/42". A second
     * call formats the already formatted result.
     */
    public HttpRequest format(Object... params) {
        url = String.format(url, params);
        return this;
    }

    public HttpRequest buildUrl() {
        url = getUriBuilder().toString();
        return this;
    }

    private UrlBuilder getUriBuilder() {
        if (uriBuilder == null) {
            uriBuilder = new UrlBuilder(url);
        }
        return uriBuilder;
    }

    /**
     * Sizes the response cache once, in bytes; a size of 0 or less leaves caching off.
     */
    public static synchronized void setCacheSize(long bytes) {
        // Calls after a cache exists are ignored. Sizes above Integer.MAX_VALUE are clamped, and
        // sizeOf counts body bytes, so the limit is in bytes, not entries.
        if (cache == null && bytes > 0) {
            cache = new LruCache<String, byte[]>((int) Math.min(bytes, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, byte[] value) {
                    return value.length;
                }
            };
        }
    }

    /**
     * Makes execute send "Authorization: Bearer" with a token fetched from tokenRequest with the
     * key and secret.
     */
    public HttpRequest authorize(HttpRequest tokenRequest, String key, String secret) {
        this.tokenRequest = tokenRequest;
        this.key = key;
        this.secret = secret;
        return this;
    }

    /**
     * Has no effect once the request has finished. Disconnecting lets a send already under way
     * stop early; a send that has not yet published its connection throws when it sees CANCELED.
     */
    public void cancel() {
        if (state != TaskState.FINISHED) {
            state = TaskState.CANCELED;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }
    }

    public boolean isFinished() {
        return state == TaskState.FINISHED;
    }

    public boolean isCanceled() {
        return state == TaskState.CANCELED;
    }

    /**
     * The JSON body of the last error response, or null.
     */
    public JSONObject getErrorBody() {
        return errorBody;
    }

    /**
     * Runs the request on the calling thread and returns the response body. A cacheable GET is
     * answered from the cache when it can be. A server error code {"error": "module.code"} goes to
     * the first handler that claims the module; otherwise 401 is an UnauthorizedException and any
     * other failure an HttpException.
     */
    public byte[] execute(Context context, Map<String, String> headers, byte[] body, boolean useCache,
                          ErrorHandler... handlers) throws SdkException {
        try {
            // The cache is checked by url before the network check, so a cached response is
            // returned even offline. The HTTP method is not checked here.
            byte[] cached = useCache && cache != null ? cache.get(url) : null;
            if (cached != null) {
                return cached;
            }
            NetworkUtils.checkConnected(context);
            if (tokenRequest != null) {
                // The header is added to the caller's map, so that map must be mutable and still
                // holds the header afterwards.
                headers.put("Authorization", "Bearer " + getAccessToken(context, tokenRequest, key, secret));
            }
            byte[] response = send(headers, body, handlers);
            // Only successful bodies reach this point, because send throws on every other status.
            if (useCache && cache != null) {
                cache.put(url, response);
            }
            return response;
        } finally {
            // A canceled request stays CANCELED. Any other outcome, including an exception, marks
            // the request FINISHED.
            if (state != TaskState.CANCELED) {
                state = TaskState.FINISHED;
            }
        }
    }

    private byte[] send(Map<String, String> headers, byte[] body, ErrorHandler... handlers) throws SdkException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check, so a cancel that races with this line is either
            // seen here or can disconnect conn.
            connection = conn;
            if (state == TaskState.CANCELED) {
                throw new HttpException("Request canceled");
            }
            conn.setRequestMethod(getMethod());
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null body sends nothing and leaves output off.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            if (status >= 200 && status < 300) {
                return read(conn.getInputStream());
            }
            // getErrorStream can return null; read then gives an empty array and the error string
            // is empty.
            String error = new String(read(conn.getErrorStream()), "UTF-8");
            // Handlers run before the status-based exception, and an SdkException they throw
            // replaces it.
            handleError(error, handlers);
            if (status == HttpHeaders.SC_UNAUTHORIZED) {
                throw new UnauthorizedException(error);
            }
            throw new HttpException(status, error);
        } catch (SocketTimeoutException e) {
            // Caught ahead of IOException, of which SocketTimeoutException is a subclass, so
            // timeouts get their own exception type.
            throw new RequestTimeoutException(e);
        } catch (IOException e) {
            throw new HttpException(SdkException.getFormattedMessage(e), e);
        } finally {
            // Runs on success, error and cancel alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void handleError(String error, ErrorHandler... handlers) throws SdkException {
        try {
            errorBody = new JSONObject(error);
        } catch (JSONException e) {
            // A body that is not JSON leaves errorBody unchanged, and no handler runs.
            return;
        }
        String code = errorBody.optString("error", null);
        if (code == null) {
            return;
        }
        // The module is the text before the first dot: "auth.expired" gives "auth", and a code
        // without a dot is its own module. Every handler that claims the module receives the full
        // code.
        String module = code.contains(".") ? code.substring(0, code.indexOf('.')) : code;
        for (ErrorHandler handler : handlers) {
            if (handler.shouldHandle(module)) {
                handler.handle(code);
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until the end of the stream. A null stream gives an empty
            // array.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Returns a client-credentials access token from a copy of tokenRequest, reusing it until it
     * expires. A missing key or secret fails without a request.
     */
    private static String getAccessToken(Context context, HttpRequest tokenRequest, String key, String secret)
            throws SdkException {
        if (key == null || secret == null) {
            throw new UnauthorizedException("Missing key or secret");
        }
        // Ties a token to the token URL, key and secret, so different credentials never share a
        // token.
        String id = tokenRequest.getUrl() + " " + key + ":" + secret;
        synchronized (tokens) {
            Long expiry = tokenExpiries.get(id);
            // Unknown or expired ids fall through to a fresh fetch. The lock is not held during
            // the network call, so two threads can both fetch, and the later one's token
            // overwrites the earlier one.
            if (expiry != null && expiry > System.currentTimeMillis()) {
                return tokens.get(id);
            }
        }
        // Runs a fresh copy, so the shared tokenRequest object is never marked finished or
        // canceled. useCache is false, so a token response never comes from the cache.
        byte[] response = new HttpRequest(tokenRequest).execute(context, HttpHeaders.getBasicAuthHeaders(key, secret),
                HttpHeaders.getClientCredentialsGrant().getBytes(), false);
        try {
            JSONObject json = new JSONObject(new String(response, "UTF-8"));
            String token = json.getString("access_token");
            synchronized (tokens) {
                tokens.put(id, token);
                // expires_in is in seconds, so 3600 gives now + 3,600,000 ms. A missing expires_in
                // stores now, and the next call fetches a new token.
                tokenExpiries.put(id, System.currentTimeMillis() + json.optLong("expires_in", 0) * 1000);
            }
            return token;
        } catch (JSONException | IOException e) {
            // Covers a missing access_token, malformed JSON and decoding failures.
            throw new HttpException("Invalid token response", e);
        }
    }
}
