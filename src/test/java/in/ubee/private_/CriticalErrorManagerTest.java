/*
 * Tests CriticalErrorManager. A notified error is written to both the error and the critical store
 * and switches off its module, and a later start uploads the stored errors as sdk_error and
 * sdk_critical_error and empties both stores. A flagged error is uploaded at once; a second
 * flagged error for the same module is not sent as sdk_error. Setup runs start, waits for its
 * callbacks, and reads the manager's own databases by reflection. The After step sets the modules'
 * enabled fields back, since the enum constants are shared across tests.
 */
package in.ubee.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import in.ubee.Await;
import in.ubee.api.SdkConfig.Module;
import in.ubee.stubs.StubServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CriticalErrorManagerTest {

    private Context context;
    private ErrorDatabase errors;
    private CriticalErrorDatabase critical;
    /**
     * Cumulative across start calls, so the waits below use running totals.
     */
    private final AtomicInteger uploads = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();

    private final ResultCallback<Void> callback = new ResultCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
            uploads.incrementAndGet();
        }

        @Override
        public void onFailure(SdkException error) {
            failures.incrementAndGet();
        }
    };

    @Before
    public void startOnThisApp() throws Exception {
        context = Await.initSdk();
        CriticalErrorManager.start(context, callback);
        // Setup expects two callbacks from one start, so a second start brings the total to 4.
        Await.until(() -> uploads.get() + failures.get() == 2);
        assertEquals(0, failures.get());
        // The manager is process-wide and may be bound to an earlier test's app: read its own stores.
        Object manager = ReflectionHelpers.getStaticField(CriticalErrorManager.class, "instance");
        errors = ReflectionHelpers.getField(manager, "errorDatabase");
        critical = ReflectionHelpers.getField(manager, "criticalDatabase");
    }

    @After
    public void restore() {
        ReflectionHelpers.setField(Module.LOCATION, "enabled", true);
        ReflectionHelpers.setField(Module.INDEPENDENT_MODULES, "enabled", true);
    }

    private boolean uploaded(String type, String text) {
        for (String body : StubServer.received("/api/v3/user_data")) {
            // A plain substring test on the raw body: the quoted type and the text may come from
            // different records in the same body.
            if (body.contains("\"" + type + "\"") && body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void notifiedErrorIsStoredThenUploadedAndDeletedByStart() throws Exception {
        CriticalErrorManager.notifyError("CoreTest", new IllegalStateException("stored error"), Module.LOCATION);
        Await.until(() -> errors.fetchErrors(context).getValues().size() == 1
                && critical.fetchErrors(context).getValues().size() == 1);
        // Only the module named in the notify is switched off; ADS stays active.
        assertFalse(Module.LOCATION.isActive());
        assertTrue(Module.ADS.isActive());
        assertTrue(critical.fetchErrors(context).getValues().get(0).contains("stored error"));

        CriticalErrorManager.start(context, callback);
        Await.until(() -> uploads.get() + failures.get() == 4);
        assertEquals(0, failures.get());
        assertTrue(uploaded("sdk_error", "IllegalStateException: stored error"));
        assertTrue(uploaded("sdk_critical_error", "IllegalStateException: stored error"));
        assertTrue(errors.fetchErrors(context).isEmpty());
        assertTrue(critical.fetchErrors(context).isEmpty());
    }

    @Test
    public void flaggedErrorIsUploadedAtOnceAndOnlyTheFirstCounts() throws Exception {
        CriticalErrorManager.notifyErrorWithFlag("CoreTest", new IllegalStateException("flagged error"),
                Module.INDEPENDENT_MODULES, true);
        CriticalErrorManager.notifyErrorWithFlag("CoreTest", new IllegalStateException("second error"),
                Module.INDEPENDENT_MODULES, true);
        // No start call is made here: the flagged upload and the emptying of both stores happen on
        // their own.
        Await.until(() -> uploaded("sdk_critical_error", "flagged error") && uploaded("sdk_error", "flagged error")
                && errors.fetchErrors(context).isEmpty() && critical.fetchErrors(context).isEmpty());
        assertFalse(Module.INDEPENDENT_MODULES.isActive());
        // Only the first flagged error was sent as sdk_error.
        assertFalse(uploaded("sdk_error", "second error"));
    }
}
