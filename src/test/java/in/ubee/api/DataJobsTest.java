/*
 * Calls each maps and ads data job the way an app does: the SDK is set up against the stub server,
 * a Got listener is passed in, and Await.until idles the main looper until the listener holds an
 * outcome, which the test then checks. Got keeps whatever callback arrived in one field, and await
 * turns any outcome of the wrong type into a test failure. The failures include an error or a
 * result delivered off the main thread. Some tests also count the requests the stub server
 * received for a path, which tells a cache hit from a network call.
 */
package in.ubee.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.wifi.WifiManager;
import android.os.Looper;

import in.ubee.Await;
import in.ubee.api.ads.AdType;
import in.ubee.api.communication.Request;
import in.ubee.api.communication.listeners.CategoriesRequestListener;
import in.ubee.api.communication.listeners.ImageRequestListener;
import in.ubee.api.communication.listeners.RetailDataUploadListener;
import in.ubee.api.communication.listeners.RetailMapImageRequestListener;
import in.ubee.api.communication.listeners.RetailMapsRequestListener;
import in.ubee.api.communication.listeners.RetailsRequestListener;
import in.ubee.api.communication.listeners.StoresRequestListener;
import in.ubee.api.exception.UbeeAPIException;
import in.ubee.api.location.LocationClient;
import in.ubee.api.models.Ad;
import in.ubee.models.Category;
import in.ubee.models.LocateRequest;
import in.ubee.models.LocationResult;
import in.ubee.models.MapImage;
import in.ubee.models.Retail;
import in.ubee.models.RetailMap;
import in.ubee.models.Store;
import in.ubee.stubs.StubServer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

/**
 * The maps and ads data jobs, each called as an app calls it, through the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /** Any data listener: keeps what reached it, or an AssertionError when that was off the main thread. */
    @SuppressWarnings("rawtypes")
    static class Got implements RetailsRequestListener, CategoriesRequestListener, StoresRequestListener,
            RetailMapsRequestListener, ImageRequestListener, RetailMapImageRequestListener, RetailDataUploadListener {
        /**
         * Null means no callback has arrived yet, which is what await waits on and what
         * cancelStopsDelivery checks. It is volatile because the SDK may call back on another
         * thread while the test thread polls it.
         */
        volatile Object value;

        private void set(Object result) {
            // A wrong-thread delivery is stored as the outcome rather than thrown, so await raises
            // it on the test thread.
            value = Looper.getMainLooper().isCurrentThread() ? result : new AssertionError("off the main thread");
        }

        /**
         * Receives every list result; each test casts the elements to the model it requested.
         */
        public void onRequestFinished(List result) {
            set(result);
        }

        public void onRequestFinished(Bitmap result) {
            set(result);
        }

        public void onRequestFinished(MapImage result) {
            set(result);
        }

        /**
         * The upload callback carries no result, so success is recorded as Boolean.TRUE, the value
         * uploadRetailDataThenItsScanLocates awaits.
         */
        public void onRequestFinished() {
            set(Boolean.TRUE);
        }

        /**
         * Errors are kept like results, so a test expecting data fails in await with the error as
         * the message.
         */
        public void onRequestFailed(UbeeAPIException error) {
            set(error);
        }

        /** Waits for the outcome; fails unless it is a type. */
        <T> T await(Class<T> type) throws Exception {
            // Each round idles the main looper, where main-thread callbacks run, then sleeps 50
            // ms, for up to 200 rounds.
            Await.until(() -> value != null);
            // An error, a wrong-thread marker or an unexpected result type all end up here.
            if (!type.isInstance(value)) {
                throw new AssertionError(value);
            }
            return type.cast(value);
        }
    }

    @Test
    public void requestRetails() throws Exception {
        Got got = new Got();
        Ubee.requestRetails(Await.initSdk(), got);
        List<?> retails = got.await(List.class);
        // The stub server answers the retails request with two retails, the first named Central
        // Mall.
        assertEquals(2, retails.size());
        assertEquals("Central Mall", ((Retail) retails.get(0)).getName());
    }

    @Test
    public void requestRetailImageAndThumbnailWithCacheOnAndOff() throws Exception {
        Context context = Await.initSdk();
        String path = "/api/v1/retails/r2/image";
        Got got = new Got();
        Ubee.requestRetailImage(context, "r2", got);
        assertEquals(320, got.await(Bitmap.class).getWidth());
        // The server's hit count after the first fetch. If it is 1, it must stay 1 when the cache
        // answers and become 2 when the cache is off.
        int hits = StubServer.received(path).size();
        got = new Got();
        Ubee.requestRetailImage(context, "r2", true, got);
        got.await(Bitmap.class);
        assertEquals("answered from the cache", hits, StubServer.received(path).size());
        got = new Got();
        Request request = Ubee.requestRetailImage(context, "r2", false, got);
        got.await(Bitmap.class);
        assertEquals("cache off", hits + 1, StubServer.received(path).size());
        // The returned Request reports itself terminated once its result has been delivered.
        assertTrue(request.isTerminated());
        got = new Got();
        Ubee.requestRetailImageThumbnail(context, "r2", false, got);
        // The thumbnail is a separate resource, 80 pixels wide against the full image's 320.
        assertEquals(80, got.await(Bitmap.class).getWidth());
    }

    @Test
    public void requestMaps() throws Exception {
        Got got = new Got();
        Ubee.requestMaps(Await.initSdk(), "r1", got);
        @SuppressWarnings("unchecked")
        List<RetailMap> maps = got.await(List.class);
        // The stub's floor 1 map has the id m2, which getRetailMapByFloor picks out of the list.
        assertEquals("m2", RetailMap.getRetailMapByFloor(maps, 1).getId());
    }

    @Test
    public void requestMapImage() throws Exception {
        Got got = new Got();
        Ubee.requestMapImage(Await.initSdk(), "r1", "m1", got);
        // Child index 1 of the parsed SVG root is the element whose id is s1.
        assertEquals("s1", got.await(MapImage.class).getSvg().children().get(1).attributes().get("id"));
    }

    @Test
    public void requestStoresWithLocale() throws Exception {
        Got got = new Got();
        // With a pt-BR locale, the stub answers with localized names, so the first store reads
        // Cafeteria.
        Ubee.requestStores(Await.initSdk(), "r1", new Locale("pt", "BR"), got);
        assertEquals("Cafeteria", ((Store) got.await(List.class).get(0)).getName());
    }

    @Test
    public void uploadRetailDataThenItsScanLocates() throws Exception {
        Context context = Await.initSdk();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // These two access points form the scan that the upload sends along with the shop's name
        // and address.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("shop", "00:11:22:33:44:21", "", -50, 2412),
                ShadowScanResult.newInstance("shop", "00:11:22:33:44:22", "", -71, 2437)));
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St");
        address.setLatitude(-23.55);
        address.setLongitude(-46.63);
        Got got = new Got();
        Ubee.uploadRetailData(context, "Corner Shop", address, got);
        assertEquals(Boolean.TRUE, got.await(Boolean.class));
        List<String> uploads = StubServer.received("/api/v1/crowd/fingerprints");
        // The server's list may hold earlier uploads, so only the most recent one is checked for
        // the shop name.
        assertTrue(uploads.get(uploads.size() - 1).contains("Corner Shop"));

        // Locating with the same scan must return the uploaded address, which shows the
        // fingerprint reached the server. The delta of 0 below demands exact coordinates.
        LocationResult location = LocationClient.getInstance(context).locate(new LocateRequest(wifi.getScanResults()));
        assertEquals(-23.55, location.getLatitude(), 0);
        assertEquals(-46.63, location.getLongitude(), 0);
    }

    @Test
    public void requestAdsCategoriesWithLocale() throws Exception {
        Got got = new Got();
        Ubee.requestAdsCategories(Await.initSdk(), new Locale("pt", "BR"), got);
        // Under pt-BR, the second category comes back as Moda.
        assertEquals("Moda", ((Category) got.await(List.class).get(1)).getName());
    }

    @Test
    public void requestNearestRetailsByOffer() throws Exception {
        Context context = Await.initSdk();
        // The offer of ad-display-1 is taken at r1 and r2; the user stands near r2.
        Ad ad = new Ad(new JSONObject().put("html", "<p>offer</p>").put("retails_url", StubServer.start()
                + "/api/v3/retails/near/push?ad_id=ad-display-1&lat={lat}&lng={lng}&limit={limit}"), AdType.BANNER);
        Got got = new Got();
        // The call fills the {lat}, {lng} and {limit} placeholders of retails_url with -23.96,
        // -46.33 and 1, so only the nearest retail, r2, comes back.
        Ubee.requestNearestRetailsByOffer(context, ad, -23.96, -46.33, 1, got);
        List<?> retails = got.await(List.class);
        assertEquals(1, retails.size());
        assertEquals("r2", ((Retail) retails.get(0)).getId());
    }
}
