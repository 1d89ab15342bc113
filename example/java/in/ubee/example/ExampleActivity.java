/*
 * Shows how a host app uses the SDK and counts the answers that come back. onCreate sets the ads
 * and maps keys, runs Ubee.init, then starts four requests: a banner ad, the retails list, one
 * FINE location and the image of a retail id that does not exist. Each callback that reports back
 * goes through print, which raises answers, so RunExample can poll that field and stop after four
 * answers.
 */
package in.ubee.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import in.ubee.api.Ubee;
import in.ubee.api.UbeeOptions;
import in.ubee.api.ads.AdError;
import in.ubee.api.ads.AdType;
import in.ubee.api.ads.AdView;
import in.ubee.api.ads.AdViewListener;
import in.ubee.api.communication.listeners.ImageRequestListener;
import in.ubee.api.communication.listeners.RetailsRequestListener;
import in.ubee.api.exception.UbeeAPIException;
import in.ubee.api.location.OnLocationListener;
import in.ubee.api.models.LocateStats;
import in.ubee.models.LocationResult;
import in.ubee.models.Retail;
import in.ubee.private_.LocationAccuracy;

import java.util.List;

/**
 * The host app's part: keys, init, an ad on screen, the retails, one location, and one mistake.
 */
public class ExampleActivity extends Activity {

    /** How many of the four answers below have come back. */
    public int answers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must be set on the options before Ubee.init, because init reads these options
        // when it runs.
        UbeeOptions options = UbeeOptions.getInstance(this);
        options.setAdsKey("test-ads-key", "test-ads-secret");
        options.setMapsKey("test-maps-key", "test-maps-secret");
        Ubee.init(this, options);

        AdView adView = new AdView(this);
        adView.setType(AdType.BANNER);
        // The ad view becomes the whole content view, so it is attached before loadAd starts.
        setContentView(adView);
        // Of the three callbacks, only ready and error call print, so a click never counts as an
        // answer.
        adView.setAdListener(new AdViewListener() {
            @Override
            public void onAdViewReady(AdView view) {
                print("ad shown");
            }

            @Override
            public void onAdLeftApplication(AdView view) {
            }

            @Override
            public void onAdError(AdView view, AdError error) {
                print("ad error: " + error);
            }
        });
        adView.loadAd();

        // The body joins every retail name with a leading space, so two retails give "retails: A
        // B" and an empty list gives just "retails:".
        Ubee.requestRetails(this, new RetailsRequestListener() {
            @Override
            public void onRequestFinished(List<Retail> retails) {
                StringBuilder names = new StringBuilder();
                for (Retail retail : retails) {
                    names.append(' ').append(retail.getName());
                }
                print("retails:" + names);
            }

            @Override
            public void onRequestFailed(UbeeAPIException error) {
                print("retails failed: " + error.getMessage());
            }
        });

        // Only one location answer is wanted here. getExtras returns null and getAccuracy asks for
        // FINE.
        Ubee.requestLocation(this, new OnLocationListener() {
            @Override
            public Bundle getExtras() {
                return null;
            }

            @Override
            public LocationAccuracy getAccuracy() {
                return LocationAccuracy.FINE;
            }

            @Override
            public void onLocationReceived(LocationResult result, LocateStats stats) {
                // With a location it prints the map id, floor and x, y; without one it prints "no
                // location". Either way it is one answer.
                print(result.hasLocation() ? "location: " + result.getMapId() + " floor " + result.getFloor()
                        + " at " + result.getX() + ", " + result.getY() : "no location");
            }
        });

        // A harmless mistake the SDK checks: a retail id that does not exist.
        Ubee.requestRetailImage(this, "no-such-retail", new ImageRequestListener() {
            @Override
            public void onRequestFinished(Bitmap image) {
                // This is the success path; it prints the bitmap's width and height, for example
                // "image: 64x64".
                print("image: " + image.getWidth() + "x" + image.getHeight());
            }

            @Override
            public void onRequestFailed(UbeeAPIException error) {
                // This is the path the unknown id is expected to take, and it prints the SDK's
                // error message.
                print("image of an unknown retail: " + error.getMessage());
            }
        });
    }

    /**
     * Every answer goes through here: it adds one to the count that RunExample polls, then writes
     * a line tagged "[example]".
     */
    private void print(String line) {
        answers++;
        System.out.println("[example] " + line);
    }
}
