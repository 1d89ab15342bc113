/*
 * Checks small HTTP and platform helpers under Robolectric. These cover basic-auth and form
 * headers, the client-credentials grant body, MIME wildcard matching and the HTML user agent, then
 * query-string building, the offline connectivity check, the generated protocol-buffer enum for
 * operating systems, and the timed close of AutoCloseDatabaseHelper. The tests share nothing but
 * the application context.
 */
package in.ubee.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.webkit.WebSettings;

import in.ubee.Await;
import in.ubee.private_.OperatingSystemMessage.OperatingSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void headersCarryCredentialsGrantAndUserAgent() {
        // The header is "Basic " followed by the Base64 of key:secret. The substring(6) below
        // skips those six characters before decoding.
        Map<String, String> auth = HttpHeaders.getBasicAuthHeaders("test-ads-key", "test-ads-secret");
        String authorization = auth.get("Authorization");
        assertTrue(authorization.startsWith("Basic "));
        assertEquals("test-ads-key:test-ads-secret",
                new String(java.util.Base64.getDecoder().decode(authorization.substring(6))));
        assertEquals("application/x-www-form-urlencoded;charset=UTF-8", auth.get("Content-Type"));
        assertEquals("grant_type=client_credentials", HttpHeaders.getClientCredentialsGrant());

        assertTrue(HttpHeaders.matchesMimeType("image/*", "image/png"));
        assertTrue(HttpHeaders.matchesMimeType("*/*", "text/html"));
        assertFalse(HttpHeaders.matchesMimeType("image/*", "text/html"));

        // The HTML headers carry the platform's default WebView user agent.
        assertEquals(WebSettings.getDefaultUserAgent(context), HttpHeaders.getHtmlHeaders(context).get("User-Agent"));
    }

    @Test
    public void queryStringJoinsArraysAndCollections() throws Exception {
        // Array items are joined with commas, and the commas are not encoded.
        assertEquals("/ads?ids=1,2", UrlBuilder.toQueryString("/ads", query("ids", new String[]{"1", "2"})));
        // Since the path already has a query, the new pair is appended with &. The space in "a b"
        // is form-encoded as +.
        assertEquals("/ads?type=x&tags=a+b,c", UrlBuilder.toQueryString("/ads?type=x", query("tags", Arrays.asList("a b", "c"))));
        // An empty collection adds nothing, not even the "?".
        assertEquals("/ads", UrlBuilder.toQueryString("/ads", query("tags", Collections.emptyList())));
        assertEquals("/ads?locale=pt_BR", UrlBuilder.toQueryString("/ads", query("locale", "pt_BR")));
    }

    /**
     * Builds a one-entry map, because toQueryString takes a HashMap of String to Object.
     */
    private static HashMap<String, Object> query(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void checkConnectedThrowsWhenOffline() throws Exception {
        // This passes on Robolectric's default connected network. Once the active network is set
        // to null, the same call throws ConnectivityException.
        NetworkUtils.checkConnected(context);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertThrows(ConnectivityException.class, () -> NetworkUtils.checkConnected(context));
    }

    @Test
    public void operatingSystemValuesComeFromTheDescriptor() {
        // forNumber maps wire numbers to constants and gives null for a number the enum lacks,
        // here 4.
        assertSame(OperatingSystem.IOS, OperatingSystem.forNumber(1));
        assertNull(OperatingSystem.forNumber(4));
        assertEquals("BLACKBERRY", OperatingSystem.BLACKBERRY.getValueDescriptor().getName());
        assertEquals(3, OperatingSystem.BLACKBERRY.getValueDescriptor().getNumber());
        // The descriptor's full name carries the proto package "messages".
        assertEquals("messages.OperatingSystem", OperatingSystem.ANDROID.getDescriptorForType().getFullName());
    }

    @Test
    public void databaseClosesAfterTheQuietPeriod() throws Exception {
        // The subclass shortens the close delay to one second. onCreate and onUpgrade are empty
        // because the test needs no schema.
        AutoCloseDatabaseHelper helper = new AutoCloseDatabaseHelper(context, "helpers_test.db", null, 1, null) {
            @Override
            protected int getCloseDelaySeconds() {
                return 1;
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        final SQLiteDatabase db = helper.openDatabase();
        // Release does not close at once: the database is still open right after, and the test
        // then waits until the quiet period has closed it.
        helper.releaseDatabase();
        assertTrue(db.isOpen());
        Await.until(() -> !db.isOpen());
    }
}
