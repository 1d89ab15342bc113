/*
 * Drives AdActivity through the intents the SDK starts: managing an ad click, showing ad content
 * in a web view, and showing an interstitial. Each test takes the intent the app last started from
 * Robolectric's shadow, runs an AdActivity built from it, and checks the next intent, the
 * requested orientation or whether the activity is finishing. landing is a page on the stub
 * server, so URLs can be compared exactly.
 */
package in.ubee.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import in.ubee.Await;
import in.ubee.api.ads.core.AdClickInfo;
import in.ubee.api.ads.core.InterstitialManager;
import in.ubee.api.ads.interstitial.InterstitialAd;
import in.ubee.api.models.Ad;
import in.ubee.api.models.AdResponse;
import in.ubee.api.ui.views.AdWebView;
import in.ubee.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    private Application app;
    private String landing;

    @Before
    public void setUp() {
        app = (Application) Await.initSdk();
        // StubServer.start() supplies the server's base URL for the landing page.
        landing = StubServer.start() + "/static/landing.html?ad=a1";
    }

    private Intent started() {
        // Pops the next intent the app started; it is null when there is none, which Await.until
        // in interstitialAd relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String mode(Intent intent) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(intent.getSerializableExtra("ExecutionMode"));
    }

    /** The AdActivity the intent starts, created, started and resumed. */
    private static ActivityController<AdActivity> run(Intent intent) {
        return Robolectric.buildActivity(AdActivity.class, intent).setup();
    }

    @Test
    public void manageAdClick() throws Exception {
        AdResponse ad = new Ad(new JSONObject().put("id", "a1").put("html", "<p>ad</p>").put("click_url", landing),
                AdType.BANNER).getData();
        AdActivity.startActivityToManageAdClick(app, ad, AdClickInfo.createFromAd(ad, "click_url"));
        Intent click = started();

        // No app handles the URL: it opens in AdActivity's web view.
        ActivityController<AdActivity> activity = run(click);
        Intent web = started();
        // With no app able to handle the URL, the click activity starts another AdActivity in
        // web-view mode carrying the same URL.
        assertEquals("SHOW_AD_CONTENT_IN_WEBVIEW", mode(web));
        assertEquals(landing, ((AdClickInfo) web.getSerializableExtra("ad_click_url")).getUrl());
        assertFalse(activity.get().isFinishing());
        // The user comes back.
        activity.pause().resume();
        // Coming back from the web view finishes the click activity.
        assertTrue(activity.get().isFinishing());

        // A browser is installed: the URL goes to it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // Once a browser resolves ACTION_VIEW for the landing URL, the same click intent hands the
        // URL to it instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(landing)), browser);
        run(click);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(landing, view.getDataString());
    }

    @Test
    public void adContentInWebView() {
        AdActivity.startActivityToShowAdContentInWebView(app,
                AdClickInfo.resolve(null, landing));
        AdActivity activity = run(started()).get();
        // The web-view screen shows an action bar.
        assertNotNull(activity.getActionBar());
        // The refresh layout's spinner comes first, then the WebView.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(landing, shadowOf(web).getLastLoadedUrl());

        // The user followed a link; Back returns to the ad's page, then closes.
        shadowOf(web).pushEntryToHistory(landing);
        shadowOf(web).pushEntryToHistory(landing + "&page=2");
        // The first Back steps from page=2 back to the ad's page, so the activity stays open.
        activity.onBackPressed();
        assertEquals(landing, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialAd() throws Exception {
        // A null listener is allowed. The ad is fetched from the stub server before the activity
        // is started, so the test has to poll for the intent.
        InterstitialManager.requestInterstitialAd(app, null);
        // A one-element array lets the lambda store the intent it finds.
        Intent[] intent = new Intent[1];
        Await.until(() -> (intent[0] = started()) != null);
        assertEquals("SHOW_INTERSTITIAL_AD_BANNER", mode(intent[0]));

        AdActivity activity = run(intent[0]).get();
        // An interstitial with no orientation set locks to sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        AdWebView web = (AdWebView) frame.getChildAt(0);
        // The interstitial's html, loaded into the AdWebView, points at the stub server's image.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/static/ad_image.png"));
        // The frame's second child is the close control, and clicking it finishes the activity.
        frame.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialLandscapeOrNone() throws Exception {
        InterstitialManager manager = InterstitialManager.getInstance(app);
        // Orientation 2 selects sensor landscape.
        manager.setInterstitialAd(new InterstitialAd(new JSONObject().put("html", "<p>ad</p>").put("orientation", 2)));
        AdActivity.startActivityToShowInterstitialAd(app);
        Intent intent = started();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, run(intent).get().getRequestedOrientation());

        manager.setInterstitialAd(null);
        // With no interstitial held by the manager, the same intent starts an activity that
        // finishes at once.
        assertTrue(run(intent).get().isFinishing());
    }
}
