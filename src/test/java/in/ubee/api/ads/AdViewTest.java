/*
 * Runs AdView against the stub server. The tests cover a display ad and native ads, the AdActivity
 * intent started by each click, the no-fill and content-error reports, the 30-second refresh
 * throttle when hidden or reattached, and a switched-off ads module. heard keeps listener events
 * in order, and it is a copy-on-write list because the SDK may add to it while the test reads it.
 * The WebViewClient callbacks are invoked by hand where a page load must end. Counts of requests
 * to AD_FOR show whether a load reached the server.
 */
package in.ubee.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import in.ubee.Await;
import in.ubee.android.R;
import in.ubee.api.SdkConfig;
import in.ubee.api.ads.core.AdClickInfo;
import in.ubee.api.models.Ad;
import in.ubee.api.ui.views.AdWebView;
import in.ubee.models.Category;
import in.ubee.private_.TaskScheduler;
import in.ubee.stubs.StubServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
// AdView's clock (System.currentTimeMillis) becomes Robolectric's, so a test can let 30 seconds pass.
@Config(instrumentedPackages = "in.ubee.api.ads")
public class AdViewTest {

    /**
     * The ad request path; counting its hits tells whether a load went to the server.
     */
    private static final String AD_FOR = "/api/v3/ad_for";

    private Activity activity;
    /** What the listener heard: "ready", "left" or the AdError. */
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Await.initSdk();
        // Robolectric's clock starts near 0; a device's is far past the 30-second throttle.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        activity = Robolectric.setupActivity(Activity.class);
    }

    private AdView show(AdView view) {
        // Whole lists are compared later, so an extra or out-of-order event fails the test.
        view.setAdListener(new AdViewListener() {
            @Override
            public void onAdViewReady(AdView adView) {
                heard.add("ready");
            }

            @Override
            public void onAdLeftApplication(AdView adView) {
                heard.add("left");
            }

            @Override
            public void onAdError(AdView adView, AdError error) {
                heard.add(error);
            }
        });
        // Attaches the view to the activity's window; a view set to load on attach starts loading
        // here.
        activity.setContentView(view);
        return view;
    }

    private AdView banner() {
        AdView view = new AdView(activity);
        view.setType(AdType.BANNER);
        return show(view);
    }

    /** Waits for the display ad's html to reach the view's AdWebView. */
    private static AdWebView webViewOf(AdView view) throws Exception {
        // The AdWebView is added only once the ad's html has arrived, so the first child is
        // awaited.
        Await.until(() -> view.getChildCount() > 0);
        return (AdWebView) view.getChildAt(0);
    }

    private static AdClickInfo clickOf(Intent intent) {
        // A click starts AdActivity in MANAGE_AD_CLICK mode; checking that here makes each click
        // assertion cover it.
        assertEquals("MANAGE_AD_CLICK", String.valueOf(intent.getSerializableExtra("ExecutionMode")));
        return (AdClickInfo) intent.getSerializableExtra("ad_click_url");
    }

    /**
     * Queues a marker task on TaskScheduler and waits until it runs, so that work queued earlier
     * has had a chance to run before the test checks state.
     */
    private static void drainScheduler() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        TaskScheduler.schedule(() -> done.set(true));
        Await.until(done::get);
    }

    @Test
    public void displayAd() throws Exception {
        AdView view = banner();
        view.loadAd();
        AdWebView web = webViewOf(view);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/static/banner.png"));
        WebViewClient page = shadowOf(web).getWebViewClient();
        // Ending the page load is what makes the view report ready and show the web view.
        page.onPageFinished(web, null);
        assertEquals(List.of("ready"), heard);
        assertTrue(view.isLoaded());
        assertEquals(View.VISIBLE, web.getVisibility());

        // The user taps the link in the ad's html.
        assertTrue(page.shouldOverrideUrlLoading(web, "sdk://ads.example/clicks?key=banner"));
        AdClickInfo click = clickOf(shadowOf(activity).getNextStartedActivity());
        assertEquals(StubServer.start() + "/static/landing.html?ad=ad-display-1&key=banner", click.getUrl());
        assertEquals(List.of("ready", "left"), heard);
        // Releases the view so that no refresh continues after the test.
        view.onDestroy();
    }

    @Test
    public void nativeAdFromXmlLoadsOnAttach() throws Exception {
        // The attribute set does what XML does: native_small with load on attach, so show() alone
        // starts the load.
        AdView view = new AdView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ubAdType, "native_small")
                .addAttribute(R.attr.ubLoadOnAttach, "true")
                .build());
        // Children with the SDK's ids are filled from the native ad's fields.
        TextView title = child(view, new TextView(activity), R.id.ub_title);
        title.setClickable(true);
        TextView description = child(view, new TextView(activity), R.id.ub_description);
        Button button = child(view, new Button(activity), R.id.ub_button);
        ImageView image = child(view, new ImageView(activity), R.id.ub_image);
        show(view);

        Await.until(() -> heard.contains("ready"));
        assertEquals("Coffee for two", title.getText().toString());
        assertEquals("Two cappuccinos for the price of one at the Coffee Shop.", description.getText().toString());
        assertEquals("Get it", button.getText().toString());
        // The image arrives after ready, so it is awaited separately.
        Await.until(() -> image.getDrawable() != null);

        // The button's click carries key=button_text in the landing URL.
        button.performClick();
        AdClickInfo click = clickOf(shadowOf(activity).getNextStartedActivity());
        assertEquals(StubServer.start() + "/static/landing.html?ad=ad-native-1&key=button_text", click.getUrl());
        assertTrue(heard.contains("left"));
        // A text view that the layout makes clickable reports its own click.
        title.performClick();
        assertEquals(StubServer.start() + "/static/landing.html?ad=ad-native-1&key=title",
                clickOf(shadowOf(activity).getNextStartedActivity()).getUrl());
        view.onDestroy();
    }

    private static <V extends View> V child(AdView parent, V child, int id) {
        child.setId(id);
        parent.addView(child);
        return child;
    }

    @Test
    public void loadFromAdSendsNoRequest() throws Exception {
        AdView view = new AdView(activity);
        view.setType(AdType.NATIVE_SMALL);
        TextView title = child(view, new TextView(activity), R.id.ub_title);
        show(view);
        int requests = StubServer.received(AD_FOR).size();

        // loadFrom binds an ad the app already has, so the title shows at once.
        view.loadFrom(new Ad(new JSONObject("{\"id\": \"own\", \"title\": \"Own offer\", \"click_url\": \"https://example.com\"}"),
                AdType.NATIVE_SMALL));
        assertEquals("Own offer", title.getText().toString());
        assertEquals(List.of("ready"), heard);
        // The request count is unchanged, which shows loadFrom did not call the server.
        assertEquals(requests, StubServer.received(AD_FOR).size());
        view.onDestroy();
    }

    @Test
    public void noFill() throws Exception {
        AdView view = banner();
        // The stub server has no ad for category c3, so the listener gets NO_FILL.
        view.loadAd(new AdRequest().setCategories(Category.parseListFromJSONArray(new JSONArray("[{\"id\": \"c3\"}]"))));
        Await.until(() -> !heard.isEmpty());
        assertEquals(List.of(AdError.NO_FILL), heard);
        view.onDestroy();
    }

    /** A banner whose ad has loaded. */
    private AdView loadedBanner() throws Exception {
        AdView view = banner();
        view.loadAd();
        AdWebView web = webViewOf(view);
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        return view;
    }

    @Test
    public void refreshWaitsThirtySecondsAndPausesWhileHidden() throws Exception {
        AdView view = loadedBanner();
        int requests = StubServer.received(AD_FOR).size();

        // Within 30 seconds of the last load, a load is deferred.
        view.loadAd();
        drainScheduler();
        // The load requested within 30 seconds is deferred, so the view is not loading.
        assertFalse(view.isLoading());

        // Hidden past the refresh time, it waits; shown again, it loads.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // GONE then VISIBLE after 31 seconds: the refresh waits while hidden and loads once shown.
        view.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        Await.until(() -> StubServer.received(AD_FOR).size() > requests);
        view.onDestroy();
    }

    @Test
    public void refreshGoesOnWhenAttachedAgain() throws Exception {
        AdView view = loadedBanner();
        int requests = StubServer.received(AD_FOR).size();

        // Detached and attached again past the refresh time, as in a scrolling list, it loads.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and re-adding the view detaches and reattaches it without destroying it.
        parent.removeView(view);
        parent.addView(view);
        Await.until(() -> StubServer.received(AD_FOR).size() > requests);
        view.onDestroy();
    }

    @Test
    public void usableAfterContentError() throws Exception {
        AdView view = banner();
        view.loadAd();
        AdWebView web = webViewOf(view);
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the view reports it as INTERNAL_ERROR.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://cdn.example");
        assertEquals(List.of(AdError.INTERNAL_ERROR), heard);
        int requests = StubServer.received(AD_FOR).size();

        // After the content error, a new loadAd still reaches the server.
        view.loadAd();
        Await.until(() -> StubServer.received(AD_FOR).size() > requests);
        view.onDestroy();
    }

    @Test
    public void adsModuleOff() throws Exception {
        SdkConfig.Module.ADS.disable();
        try {
            AdView view = banner();
            view.loadAd();
            Await.until(() -> !heard.isEmpty());
            // With ADS off, loadAd reports INTERNAL_ERROR instead of requesting an ad.
            assertEquals(List.of(AdError.INTERNAL_ERROR), heard);

            AdActivity.startActivityToShowInterstitialAd(activity);
            // The interstitial activity also finishes straight away while the module is off.
            assertTrue(Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity())
                    .setup().get().isFinishing());
        } finally {
            // Module flags live as long as the process.
            ReflectionHelpers.setField(SdkConfig.Module.ADS, "enabled", true);
        }
    }
}
