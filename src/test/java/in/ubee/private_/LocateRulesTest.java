/*
 * Unit tests of LocateRules on the plain JVM with no Robolectric runner. They check isTimeToLocate
 * against each accuracy's interval, and check isRequestChanged for scans and for a request that
 * gains a coarse location.
 */
package in.ubee.private_;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import in.ubee.models.LocateRequest;

import java.util.Collections;

import org.junit.Test;

public class LocateRulesTest {

    @Test
    public void locatesAgainAfterTheIntervalOfTheAccuracy() {
        long now = System.currentTimeMillis();
        // A last locate time of 0 is long past, so locating is due.
        assertTrue(LocateRules.isTimeToLocate(null, LocationAccuracy.COARSE, 0));
        // The FINE boundary lies between 9 s and 10 s ago, and the COARSE boundary between 50 s
        // and 60 s.
        assertTrue(LocateRules.isTimeToLocate(null, LocationAccuracy.FINE, now - 10_000));
        assertFalse(LocateRules.isTimeToLocate(null, LocationAccuracy.FINE, now - 9_000));
        assertTrue(LocateRules.isTimeToLocate(null, LocationAccuracy.COARSE, now - 60_000));
        assertFalse(LocateRules.isTimeToLocate(null, LocationAccuracy.COARSE, now - 50_000));
    }

    @Test
    public void aChangedRequestIsLocatedAtOnce() {
        LocateRequest scan = new LocateRequest(Collections.singletonList(new ScanResult()));
        LocateRequest otherScan = new LocateRequest(Collections.singletonList(new ScanResult()));
        LocateRequest noScan = new LocateRequest(null);
        LocateRequest geocoded = new LocateRequest(Collections.singletonList(new ScanResult()));
        geocoded.setCoarseLocation(-23.56, -46.65);

        // With no previous request, any request counts as changed.
        assertTrue(LocateRules.isRequestChanged(scan, null, null, null));
        // A new scan alone waits for the interval.
        assertFalse(LocateRules.isRequestChanged(otherScan, null, scan, null));
        // A scan following a request that had none counts as changed.
        assertTrue(LocateRules.isRequestChanged(scan, null, noScan, null));
        // Adding a coarse location to a scan counts as a change even though the scan is of the
        // same kind.
        assertTrue(LocateRules.isRequestChanged(geocoded, null, scan, null));
    }
}
