/*
 * Builds the upload body from the device's latest wifi scan results without starting a new scan,
 * adds the place label and the address text, and passes the body to LocationClient. Both outcomes
 * are reposted through TaskScheduler before the listener sees them.
 */
package in.ubee.private_;

import android.content.Context;
import android.location.Address;
import android.net.wifi.WifiManager;

import in.ubee.api.communication.listeners.RetailDataUploadListener;
import in.ubee.api.exception.util.ExceptionMapping;
import in.ubee.api.location.LocationClient;
import in.ubee.models.LocateRequest;

import org.json.JSONException;

/**
 * Uploads a crowd fingerprint: the current wifi scan labelled with a place name and address.
 */
public final class RetailDataUploader {

    private RetailDataUploader() {
    }

    /**
     * Sends {"wifi": [...], "label", "address", and "lat", "lng" when the address has them}. The
     * listener is told the outcome on the main thread.
     */
    public static void upload(Context context, String label, Address address,
                              final RetailDataUploadListener listener) throws JSONException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        LocateRequest fingerprint = new LocateRequest(wifiManager.getScanResults());
        // Coordinates are set only when the address has both, so a half-known position is left
        // out.
        if (address.hasLatitude() && address.hasLongitude()) {
            fingerprint.setCoarseLocation(address.getLatitude(), address.getLongitude());
        }
        fingerprint.setAddress(formatAddress(address));

        // The label is put after parseToJSON, so it sits at the top level next to wifi. A
        // JSONException from building the body reaches the caller before any request is made.
        LocationClient.getInstance(context).uploadFingerprints(fingerprint.parseToJSON().put("label", label),
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        TaskScheduler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRequestFinished();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final SdkException error) {
                        TaskScheduler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The SDK error is mapped through ExceptionMapping before it
                                // reaches the public listener.
                                listener.onRequestFailed(ExceptionMapping.parseException(error));
                            }
                        });
                    }
                });
    }

    /**
     * @return the address lines joined with ", "
     */
    public static String formatAddress(Address address) {
        StringBuilder text = new StringBuilder();
        // Lines run from 0 through getMaxAddressLineIndex inclusive. An address with no lines
        // gives -1, so the result is empty.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        return text.toString();
    }
}
