/*
 * Robolectric tests for the notification-ad feature, driven through the public Ubee calls.
 * Enabling the feature schedules an alarm and registers a wifi scan receiver. Firing that alarm
 * and delivering a scan sends a request to the stub server's ad_for path and posts a notification,
 * whose click either opens AdActivity or hands the click on. fireAlarmAndHearWifi is the shared
 * step: it fires the next scheduled alarm, then feeds a fixed set of scan results and the
 * scan-available broadcast. Request counts are read before each alarm, so requests made earlier
 * are not attributed to it.
 */
package in.ubee.api.ads.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;

import in.ubee.Await;
import in.ubee.ShadowLoadingWebView;
import in.ubee.api.Ubee;
import in.ubee.api.ads.AdActivity;
import in.ubee.api.ads.AdReceiver;
import in.ubee.api.ads.AdRequest;
import in.ubee.api.models.NotificationAd;
import in.ubee.api.ui.views.AdWebView;
import in.ubee.models.Category;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public class NotificationAdsTest {

    /**
     * Path on the stub server whose received request bodies the tests count and parse.
     */
    private static final String AD_FOR = "/api/v3/ad_for";

    @Test
    public void enablingSchedulesTheAlarmAndTracksUntilDisabled() {
        Context context = Await.initSdk();
        // Used only as a probe for hasReceiverForIntent; it is never broadcast.
        Intent scans = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        Ubee.setNotificationAdEnabled(context, true);
        assertTrue(Ubee.isNotificationAdEnabled(context));
        // If enabling had scheduled nothing, peekNextScheduledAlarm would return null and this
        // line would throw.
        PendingIntent alarm = alarms(context).peekNextScheduledAlarm().operation;
        assertEquals("in.ubee.api.ALARM_FIRED", shadowOf(alarm).getSavedIntent().getAction());
        assertTrue(shadowOf((Application) context).hasReceiverForIntent(scans));

        Ubee.setNotificationAdEnabled(context, false);
        assertFalse(Ubee.isNotificationAdEnabled(context));
        assertNull(alarms(context).peekNextScheduledAlarm());
        assertFalse(NotificationAlarm.isAlarmSet(context));
        assertFalse(shadowOf((Application) context).hasReceiverForIntent(scans));
    }

    @Test
    public void alarmShowsTheAdAsNotificationWhoseClickShowsItsHtml() throws Exception {
        Context context = Await.initSdk();
        // The icon, sound and vibration set here are asserted on the posted notification: its
        // small icon resource id, and defaults combining DEFAULT_SOUND and DEFAULT_VIBRATE.
        Ubee.setNotificationAdRequest(context, new NotificationAdRequest()
                .setNotificationIconResourceId(android.R.drawable.star_on).setSoundEnabled(true).setVibrationEnabled(true));
        Ubee.setNotificationAdEnabled(context, true);
        // Baseline count, so exactly one new ad_for request can be attributed to the alarm fired
        // next.
        int requests = StubServer.received(AD_FOR).size();

        fireAlarmAndHearWifi(context);
        // Read right after firing, before the ad arrives, so the later assertion can see that the
        // ad response moved the alarm.
        long nextAlarm = alarms(context).peekNextScheduledAlarm().getTriggerAtMs();
        ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
        // The notification is posted asynchronously once the stub server answers, so the test
        // polls rather than asserting at once.
        Await.until(() -> notifications.getNotification(8233) != null);

        List<String> sent = StubServer.received(AD_FOR);
        assertEquals(requests + 1, sent.size());
        // The new request's body is parsed as JSON; its type field must be "notification".
        assertEquals("notification", new JSONObject(sent.get(requests)).getString("type"));
        Notification notification = notifications.getNotification(8233);
        assertEquals("Lunch deal nearby", shadowOf(notification).getContentTitle());
        assertEquals("20% off at the Food Court today.", shadowOf(notification).getContentText());
        assertNotNull(notification.getLargeIcon());
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
        // the ad's config block moved the next alarm (one hour after the ad arrived)
        assertTrue(alarms(context).peekNextScheduledAlarm().getTriggerAtMs() > nextAlarm);

        // no app handles the ad's url: the click shows its html full screen
        notification.contentIntent.send();
        // Running the main looper delivers the work queued by send(), so the started activity is
        // recorded before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AdActivity activity = Robolectric.buildActivity(AdActivity.class,
                shadowOf((Application) context).getNextStartedActivity()).setup().get();
        // The content root holds one ViewGroup: child 0 is the AdWebView with the ad html, and
        // child 1 is the view whose click finishes the activity.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        AdWebView html = (AdWebView) content.getChildAt(0);
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("<h1>Lunch deal</h1>"));
        content.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFillLeavesTheNextAlarmFreeToRequest() throws Exception {
        Context context = Await.initSdk();
        // no ad has category c3: the server answers no fill, with its config
        new AdRequest().setCategories(Category.parseListFromJSONArray(new JSONArray("[{\"id\":\"c3\"}]")))
                .saveAsDefaultRequest(context);
        Ubee.setNotificationAdEnabled(context, true);
        int requests = StubServer.received(AD_FOR).size();

        long firedAt = fireAlarmAndHearWifi(context);
        // its next_request_delay moves the alarm from an hour to 30 minutes away
        Await.until(() -> Math.abs(alarms(context).peekNextScheduledAlarm().getTriggerAtMs() - firedAt - 1800000) < 60000);
        // the no-fill request ends (onAdError frees the manager) before the next alarm's location arrives
        AtomicBoolean requestPending = ReflectionHelpers.getField(NotificationAdManager.getInstance(context), "requestPending");
        Await.until(() -> !requestPending.get());

        // Dropping the saved default removes the c3 category, so the next request can be filled.
        AdRequest.clearDefaultRequest(context);
        fireAlarmAndHearWifi(context);
        Await.until(() -> shadowOf(context.getSystemService(NotificationManager.class)).getNotification(8233) != null);
        // Two new requests: the no-fill one and the filled one.
        assertEquals(requests + 2, StubServer.received(AD_FOR).size());
    }

    @Test
    public void bootRestoresTheAlarm() {
        Context context = Await.initSdk();
        Ubee.setNotificationAdEnabled(context, true);
        // a reboot drops the alarms
        PendingIntent alarm = alarms(context).peekNextScheduledAlarm().operation;
        context.getSystemService(AlarmManager.class).cancel(alarm);
        alarm.cancel();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is delivered on the main looper; idle runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms(context).peekNextScheduledAlarm());
    }

    @Test
    public void clickOnAdWhoseUrlAnAppHandlesManagesTheClick() throws Exception {
        Context context = Await.initSdk();
        String url = "geo:0,0?q=Food+Court";
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.MapActivity";
        // Registers a resolver for exactly this view intent, so the url counts as handled by an
        // app.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), maps);
        // click_url points at the stub server's base address, read from the system property the
        // stub publishes.
        NotificationAd ad = new NotificationAd(new JSONObject().put("id", "n1").put("title", "Lunch").put("message", "Food Court")
                .put("url", url).put("click_url", System.getProperty(StubServer.PROPERTY) + "/static/landing.html"));

        context.sendBroadcast(new Intent("in.ubee.api.NOTIFICATION_CLICKED").setClass(context, AdReceiver.class).putExtra("NOTIFICATION_EXTRA_NOTIFICATION_AD", ad));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        // String.valueOf lets the comparison work whether the extra holds an enum constant or a
        // string.
        assertEquals("MANAGE_AD_CLICK", String.valueOf(started.getSerializableExtra("ExecutionMode")));
    }

    /**
     * Shadow of the app's AlarmManager, re-read on each call.
     */
    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /**
     * Fires the notification alarm; the wifi scan it starts then finds the access points of
     * retail r1 (floor 0, near x 60, y 60 of stubs/data/fingerprints.json).
     * @return the time the alarm had fired by
     */
    private static long fireAlarmAndHearWifi(Context context) throws Exception {
        ShadowAlarmManager alarms = alarms(context);
        // no readings are left from an earlier alarm: the scan the alarm starts hears only those set below
        shadowOf(context.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        // Fires whichever alarm is earliest; callers enable notification ads first, so one exists.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Taken after the looper has run the alarm's work, so it is no earlier than that work.
        long firedAt = System.currentTimeMillis();
        // the scan completes after it started
        Await.until(() -> System.currentTimeMillis() > firedAt);
        List<ScanResult> scan = new ArrayList<>();
        // Six levels paired in order with BSSIDs ending 01 to 06; for example, index 2 gives
        // "00:11:22:33:44:03" at -74.
        int[] rssi = {-60, -65, -74, -62, -86, -85};
        for (int i = 0; i < rssi.length; i++) {
            ScanResult result = new ScanResult();
            // The single "0" prefix fits only one-digit suffixes, which holds for the six entries
            // here.
            result.BSSID = "00:11:22:33:44:0" + (i + 1);
            result.level = rssi[i];
            scan.add(result);
        }
        shadowOf(context.getSystemService(WifiManager.class)).setScanResults(scan);
        // Tells the receiver registered on enable that the shadow's new results are ready.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return firedAt;
    }
}
