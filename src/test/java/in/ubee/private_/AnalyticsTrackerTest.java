/*
 * Tests that AnalyticsTracker uploads one record per ad request to the stub server's user_data
 * path, and deletes records only after an upload succeeds. upload schedules a marker task after
 * any queued writes and waits for it, so those writes count as stored before
 * AnalyticsTracker.start reads them. uploaded parses every body received so far and keeps only
 * records whose req_agent matches, which keeps other tests' records out of the counts.
 */
package in.ubee.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebViewClient;

import in.ubee.Await;
import in.ubee.api.UbeeOptions;
import in.ubee.api.ads.AdActivity;
import in.ubee.api.ads.AdRequest;
import in.ubee.api.ads.AdType;
import in.ubee.api.ads.AdView;
import in.ubee.api.ui.views.AdWebView;
import in.ubee.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /** Runs AnalyticsTracker.start once queued writes are stored; returns "ok" or the failure. */
    private static Object upload(Context context) throws Exception {
        AtomicBoolean written = new AtomicBoolean();
        TaskScheduler.schedule(() -> written.set(true));
        Await.until(written::get);
        // A one-element array holds the outcome, since the anonymous callback cannot assign a
        // local variable.
        Object[] result = new Object[1];
        AnalyticsTracker.start(context, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                result[0] = "ok";
            }

            @Override
            public void onFailure(SdkException error) {
                result[0] = error;
            }
        });
        Await.until(() -> result[0] != null);
        return result[0];
    }

    /** The uploaded records of the requests made with this request agent. */
    private static List<JSONObject> uploaded(String requestAgent) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        // Every body the stub server has received on this path is expected to be a JSON array of
        // records.
        for (String body : StubServer.received("/api/v3/user_data")) {
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                if (requestAgent.equals(array.getJSONObject(i).optString("req_agent"))) {
                    records.add(array.getJSONObject(i));
                }
            }
        }
        return records;
    }

    @Test
    public void adRequestImpressionAndClickAreUploadedOnce() throws Exception {
        Context context = Await.initSdk();
        Activity activity = Robolectric.setupActivity(Activity.class);
        AdView view = new AdView(activity);
        view.setType(AdType.BANNER);
        activity.setContentView(view);
        view.loadAd(new AdRequest().setRequestAgent("analytics-test"));
        Await.until(() -> view.getChildCount() > 0);
        AdWebView web = (AdWebView) view.getChildAt(0);
        WebViewClient page = shadowOf(web).getWebViewClient();
        page.onPageFinished(web, null);
        page.shouldOverrideUrlLoading(web, "sdk://ads.example/clicks?key=banner");
        ActivityController<AdActivity> click = Robolectric.buildActivity(AdActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        click.pause().resume();
        // Destroying the view ends the ad's lifecycle before the upload below.
        view.onDestroy();

        assertEquals("ok", upload(context));
        List<JSONObject> records = uploaded("analytics-test");
        assertEquals(1, records.size());
        JSONObject record = records.get(0);
        assertEquals("ad-display-1", record.getString("mad_id"));
        assertEquals("banner", record.getString("ad_type"));
        assertTrue(record.has("json_duration"));
        assertTrue(record.getBoolean("impression_fired"));
        assertTrue(record.getBoolean("click_fired"));
        assertTrue(record.has("back_to_app_duration"));

        // Deleted once the server took them: the next upload does not send them again.
        assertEquals("ok", upload(context));
        // Still one, because uploaded reads the bodies of both uploads; a resent record would make
        // it two.
        assertEquals(1, uploaded("analytics-test").size());
    }

    @Test
    public void keptWhenUploadFails() throws Exception {
        Context context = Await.initSdk();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
        tracker.setRequestAgent(tracker.createAnalyticRecord(), "kept-test");

        // With a wrong secret, start reports through onFailure, so upload returns the
        // SdkException.
        UbeeOptions.getInstance(context).setAdsKey("test-ads-key", "wrong");
        assertTrue(upload(context) instanceof SdkException);
        UbeeOptions.getInstance(context).setAdsKey("test-ads-key", "test-ads-secret");
        assertEquals("ok", upload(context));
        assertEquals(1, uploaded("kept-test").size());
    }
}
