package in.ubee.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import in.ubee.Await;
import in.ubee.api.communication.listeners.RetailsRequestListener;
import in.ubee.api.exception.UbeeAPIException;
import in.ubee.models.Retail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetailsTest {

    @Test
    public void requestRetails() throws Exception {
        Context context = Await.initSdk();
        final Object[] got = new Object[1];
        Ubee.requestRetails(context, new RetailsRequestListener() {
            @Override
            public void onRequestFinished(List<Retail> result) {
                got[0] = result;
            }

            @Override
            public void onRequestFailed(UbeeAPIException error) {
                got[0] = error;
            }
        });
        Await.until(() -> got[0] != null);
        assertEquals(2, ((List<?>) got[0]).size());
    }
}
