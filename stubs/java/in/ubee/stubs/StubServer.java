// Stands in for the SDK's three HTTP servers (ads /api/v3, maps /api/v1, location /v2) on one loopback port.
package in.ubee.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * One local server for the ads, maps and location APIs, fed from the data files on the class path
 * (stubs/data). {@link #start()} binds a free loopback port once per class loader and points the
 * SDK at it through the system property {@code in.ubee.api.server}.
 * <p>
 * Token calls ({@code POST /api/v3/oauth/token}, {@code POST /api/v1/oauth/token}) take HTTP Basic
 * key:secret as configured in keys.json; every other API call needs {@code Bearer <token>} issued
 * for its key pair (location calls use the maps pair). Errors answer {@code {"error":"<code>"}}.
 */
public final class StubServer {

    /** The system property the SDK's ApiEndpoints reads. */
    public static final String PROPERTY = "in.ubee.api.server";

    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    /** Handles the calls under one API base; {@code path} is split after the base. */
    interface Api {
        Reply handle(String method, String[] path, Map<String, String> query, String body) throws JSONException;
    }

    /** An HTTP answer. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Thrown by a handler to answer the error body {@code {"error": code}} (plus "config" for ads). */
    static final class Fail extends RuntimeException {
        final int status;
        final JSONObject body = new JSONObject();

        Fail(int status, String code) {
            this(status, code, null);
        }

        Fail(int status, String code, JSONObject config) {
            super(code);
            this.status = status;
            try {
                body.put("error", code);
                if (config != null) {
                    body.put("config", config);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String baseUrl;
    private static JSONObject keys;
    private static MapsApi maps;
    private static LocationApi location;
    private static AdsApi ads;
    /** "api token" to expiry time in ms. */
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** Path and body of every request, oldest first. */
    private static final List<String[]> received = new ArrayList<>();
    /** Paths whose requests wait for a latch before they are answered. */
    private static final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();

    private StubServer() {
    }

    /**
     * Starts the server once per class loader (Robolectric gives each sandbox its own), sets the
     * system property {@value #PROPERTY} to its base URL and returns it, e.g. "http://127.0.0.1:40123".
     * The server threads are daemons; it stops with the JVM.
     */
    public static synchronized String start() {
        if (baseUrl == null) {
            try {
                final HttpServer server = HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
                keys = object("/keys.json");
                maps = new MapsApi();
                location = new LocationApi(maps);
                ads = new AdsApi(maps);
                server.createContext("/", StubServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread takes the daemon flag of the thread that starts the server.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (IOException | InterruptedException e) {
                baseUrl = null;
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        System.setProperty(PROPERTY, baseUrl);
        return baseUrl;
    }

    /** Runs the server until the process is killed; prints its base URL. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        Thread.currentThread().join();
    }

    /** Bodies received so far at {@code path} (without query), oldest first, e.g. "/api/v3/user_data". */
    public static List<String> received(String path) {
        List<String> bodies = new ArrayList<>();
        synchronized (received) {
            for (String[] r : received) {
                if (r[0].equals(path)) {
                    bodies.add(r[1]);
                }
            }
        }
        return bodies;
    }

    /**
     * Makes the requests at {@code path} (without query) wait, once logged, until the returned
     * latch is counted down: a request can be caught in flight.
     */
    public static CountDownLatch hold(String path) {
        CountDownLatch latch = new CountDownLatch(1);
        holds.put(path, latch);
        return latch;
    }

    static String base() {
        return baseUrl;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (received) {
            received.add(new String[] {path, body});
        }
        CountDownLatch hold = holds.get(path);
        if (hold != null) {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Reply reply;
        try {
            reply = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
                    body, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Fail f) {
            reply = json(f.status, f.body);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            reply = json(500, new Fail(500, "internal_server_error").body);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private static Reply route(String method, String path, Map<String, String> query, String body,
                               String authorization) throws JSONException {
        if (path.startsWith("/api/v1/")) {
            return call("maps", maps, method, path.substring(8), query, body, authorization);
        } else if (path.startsWith("/api/v3/")) {
            return call("ads", ads, method, path.substring(8), query, body, authorization);
        } else if (path.startsWith("/v2/")) {
            return call("maps", location, method, path.substring(4), query, body, authorization);
        } else if (path.startsWith("/static/")) {
            // Ad images and landing pages: absolute URLs in the ads, fetched without a token.
            expect("GET", method);
            byte[] file = resource(path);
            if (file == null) {
                throw new Fail(404, "not_found");
            }
            return new Reply(200, path.endsWith(".html") ? "text/html; charset=utf-8" : "image/png", file);
        }
        throw new Fail(404, "not_found");
    }

    private static Reply call(String api, Api handler, String method, String rest, Map<String, String> query,
                              String body, String authorization) throws JSONException {
        String[] path = rest.split("/");
        if (handler != location && rest.equals("oauth/token")) {
            return token(api, method, body, authorization);
        }
        String token = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? authorization.substring(7).trim() : null;
        Long expiry = token == null ? null : tokens.get(api + " " + token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new Fail(401, "invalid_token");
        }
        return handler.handle(method, path, query, body);
    }

    /** OAuth client credentials: Basic base64(key:secret), body grant_type=client_credentials. */
    private static Reply token(String api, String method, String body, String authorization) throws JSONException {
        expect("POST", method);
        if (!Arrays.asList(body.trim().split("&")).contains("grant_type=client_credentials")) {
            throw new Fail(400, "unsupported_grant_type");
        }
        JSONObject pair = keys.getJSONObject(api);
        String expected = pair.getString("key") + ":" + pair.getString("secret");
        String given = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String encoded = authorization.substring(6).trim();
            try {
                given = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                given = null;
            }
        }
        if (!expected.equals(given)) {
            throw new Fail(401, "invalid_client");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(api + " " + token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
        return json(200, new JSONObject()
                .put("access_token", token)
                .put("token_type", "bearer")
                .put("expires_in", TOKEN_LIFETIME_SECONDS));
    }

    static void expect(String method, String actual) {
        if (!method.equals(actual)) {
            throw new Fail(405, "method_not_allowed");
        }
    }

    static Reply json(int status, Object json) {
        return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The name in the locale's language ("pt_BR" -> "pt"), else English. */
    static String localized(JSONObject names, String locale) {
        String language = locale == null ? "en" : locale.split("[_-]")[0].toLowerCase(Locale.ROOT);
        return names.has(language) ? names.optString(language) : names.optString("en");
    }

    /** A data file from the class path, or null when there is none. */
    static byte[] resource(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return in == null ? null : read(in);
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    static String text(String name) {
        byte[] data = resource(name);
        if (data == null) {
            throw new IllegalStateException("missing stub data " + name);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    static JSONObject object(String name) {
        try {
            return new JSONObject(text(name));
        } catch (JSONException e) {
            throw new IllegalStateException(name, e);
        }
    }

    static JSONArray array(String name) {
        try {
            return new JSONArray(text(name));
        } catch (JSONException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
