/*
 * Drives the data jobs into each failure they map: a call before init, a wrong secret, no network,
 * an unknown id, and a request canceled while in flight. Each test checks the UbeeAPIException
 * that reaches the listener, by message prefix or by subclass. retailsFailure holds the shared
 * request-and-wait steps.
 */
package in.ubee.api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import in.ubee.Await;
import in.ubee.api.communication.Request;
import in.ubee.api.exception.NetworkUnavailableException;
import in.ubee.api.exception.UbeeAPIException;
import in.ubee.stubs.StubServer;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The error paths the data jobs rest on: each reaches the listener as the mapped UbeeAPIException.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestErrorsTest {

    /**
     * Fails the test if the listener gets anything other than an UbeeAPIException.
     */
    private static UbeeAPIException retailsFailure(Context context) throws Exception {
        DataJobsTest.Got got = new DataJobsTest.Got();
        Ubee.requestRetails(context, got);
        return got.await(UbeeAPIException.class);
    }

    @Test
    public void callBeforeInit() throws Exception {
        // No Await.initSdk here, and TestApplication clears the SDK's instances for each test, so
        // no earlier init carries over.
        assertTrue(retailsFailure(RuntimeEnvironment.getApplication()).getMessage()
                .startsWith("The API was not initialized"));
    }

    @Test
    public void wrongKeyIsUnauthorized() throws Exception {
        Context context = Await.initSdk();
        // The secret is changed after init, so the stub server refuses the credentials on the next
        // request.
        UbeeOptions.getInstance(context).setMapsKey("test-maps-key", "wrong");
        assertTrue(retailsFailure(context).getMessage().startsWith("You do not have authorization"));
    }

    @Test
    public void noNetwork() throws Exception {
        Context context = Await.initSdk();
        // With no active network, the listener gets NetworkUnavailableException.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(retailsFailure(context) instanceof NetworkUnavailableException);
    }

    @Test
    public void unknownRetailId() throws Exception {
        DataJobsTest.Got got = new DataJobsTest.Got();
        // The stub server does not know r9. The locale is null here, so stores are requested
        // without one.
        Ubee.requestStores(Await.initSdk(), "r9", null, got);
        assertTrue(got.await(UbeeAPIException.class).getMessage().startsWith("Invalid retail id"));
    }

    @Test
    public void cancelStopsDelivery() throws Exception {
        Context context = Await.initSdk();
        // Held at the server, the request cannot finish before it is canceled.
        CountDownLatch held = StubServer.hold("/api/v1/retails/r1/image/thumb");
        DataJobsTest.Got canceled = new DataJobsTest.Got();
        Request request = Ubee.requestRetailImageThumbnail(context, "r1", false, canceled);
        request.cancel();
        // The server is released only after cancel, so the canceled request's response can arrive
        // only after it was canceled.
        held.countDown();
        DataJobsTest.Got next = new DataJobsTest.Got();
        // A second request on the same path gives the first request's response time to come back
        // and be dropped.
        Ubee.requestRetailImageThumbnail(context, "r1", false, next);
        next.await(Bitmap.class);
        assertTrue(request.isCanceled());
        // Null means the canceled listener heard nothing at all, not even a failure.
        assertNull(canceled.value);
    }
}
