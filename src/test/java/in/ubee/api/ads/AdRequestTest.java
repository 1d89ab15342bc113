/*
 * Checks that an AdRequest carrying every targeting field survives a JSON round trip and a save as
 * the default request, comparing with AdRequest.equals. It also checks that a locale alone is left
 * out of the JSON and that clearing the default leaves an empty request.
 */
package in.ubee.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import in.ubee.api.profile.UserProfile;
import in.ubee.models.Category;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    /**
     * Builds a new request with the same fields on each call, so the compared objects are distinct
     * but equal.
     */
    private static AdRequest targeting() throws Exception {
        return new AdRequest()
                .setCategories(Category.parseListFromJSONArray(new JSONArray("[{\"id\": \"c1\", \"name\": \"Food\"}]")))
                .addKeyword("coffee")
                .setQuery("cappuccino")
                .setRequestAgent("home-screen")
                .setLocale(new Locale("pt", "BR"))
                .setUserProfile(new UserProfile());
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        AdRequest request = targeting();
        AdRequest copy = new AdRequest();
        // Round-trips through a JSON string, so only what parseToJSON writes can reach the copy.
        copy.parseFromJSON(new JSONObject(request.parseToJSON().toString()));
        assertEquals(request, copy);
        assertEquals("home-screen", copy.getRequestAgent());
        assertEquals(new Locale("pt", "BR"), copy.getLocale());

        // A locale alone has nothing to apply to and is not sent.
        assertFalse(new AdRequest().setLocale(Locale.US).parseToJSON().has("locale"));
    }

    @Test
    public void defaultRequest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        targeting().saveAsDefaultRequest(context);
        // The stored default reads back equal to a freshly built request with the same fields.
        assertEquals(targeting(), AdRequest.defaultRequest(context));
        AdRequest.clearDefaultRequest(context);
        // After clearing, defaultRequest returns a request equal to an empty one.
        assertEquals(new AdRequest(), AdRequest.defaultRequest(context));
    }
}
