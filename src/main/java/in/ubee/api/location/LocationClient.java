package in.ubee.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import in.ubee.api.communication.ApiEndpoints;
import in.ubee.api.communication.Request;
import in.ubee.api.exception.RetailDataUploadException;
import in.ubee.api.exception.RetailException;
import in.ubee.api.exception.RetailMapException;
import in.ubee.models.LocateRequest;
import in.ubee.models.LocationResult;
import in.ubee.models.RetailMap;
import in.ubee.models.exceptions.InvalidMappingException;
import in.ubee.private_.ApiCall;
import in.ubee.private_.HttpHeaders;
import in.ubee.private_.LocationException;
import in.ubee.private_.ResultCallback;
import in.ubee.private_.RetailDataUploader;
import in.ubee.private_.SdkException;
import in.ubee.private_.WrappedException;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the location API and of the maps data the location engine needs. Asynchronous
 * results reach the callback on a background thread.
 */
public class LocationClient {

    private static LocationClient instance;

    private final Context context;

    private LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationClient getInstance(Context context) {
        if (instance == null) {
            instance = new LocationClient(context);
        }
        return instance;
    }

    /**
     * Gets the navigation data of a retail: map scale, rotation, level and coordinates.
     */
    public void requestNavigationData(String retailId, ResultCallback<JSONObject> callback) {
        new ApiCall<JSONObject>(context, ApiCall.withMapsToken(context, ApiEndpoints.navigationData(retailId)), callback) {
            @Override
            protected JSONObject call() throws Exception {
                return new JSONObject(new String(request.execute(context, HttpHeaders.getJsonHeaders(), null, false,
                        RetailException.ERROR_HANDLER), "UTF-8"));
            }
        }.start();
    }

    /**
     * Gets the maps of a retail, one per floor.
     */
    public Request requestRetailMaps(String retailId, ResultCallback<List<RetailMap>> callback) {
        return new ApiCall<List<RetailMap>>(context, ApiCall.withMapsToken(context, ApiEndpoints.retailMaps(retailId)), callback) {
            @Override
            protected List<RetailMap> call() throws Exception {
                return RetailMap.parseList(new JSONArray(new String(request.execute(context,
                        HttpHeaders.getJsonHeaders(), null, false, RetailException.ERROR_HANDLER,
                        RetailMapException.ERROR_HANDLER), "UTF-8")));
            }
        }.start();
    }

    /**
     * Uploads crowd fingerprints: {"fingerprints": [...]} or one fingerprint object.
     */
    public void uploadFingerprints(final JSONObject fingerprints, ResultCallback<Void> callback) {
        new ApiCall<Void>(context, ApiCall.withMapsToken(context, ApiEndpoints.crowdFingerprints()), callback) {
            @Override
            protected Void call() throws Exception {
                request.execute(context, HttpHeaders.getJsonPostHeaders(), fingerprints.toString().getBytes("UTF-8"),
                        false, RetailDataUploadException.ERROR_HANDLER);
                return null;
            }
        }.start();
    }

    /**
     * Geocodes the request's coarse position and stores the address in the request.
     *
     * @return true when an address was found
     */
    public boolean prefetch(LocateRequest request) {
        if (!Geocoder.isPresent()) {
            return false;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(request.getLatitude(), request.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return false;
            }
            request.setAddress(RetailDataUploader.formatAddress(addresses.get(0)));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Locates the request on the calling thread. Server codes raise LocationException subclasses
     * and transport failures HttpException; an unexpected error comes wrapped in a
     * WrappedException.
     */
    public LocationResult locate(LocateRequest request) throws SdkException {
        try {
            byte[] response = ApiCall.withMapsToken(context, ApiEndpoints.locate()).execute(context,
                    HttpHeaders.getJsonPostHeaders(), request.parseToJSON().toString().getBytes("UTF-8"), false,
                    LocationException.errorHandler);
            LocationResult result = new LocationResult();
            result.parseFromJSON(new JSONObject(new String(response, "UTF-8")));
            result.setTimestamp(System.currentTimeMillis());
            return result;
        } catch (JSONException | IOException e) {
            throw new InvalidMappingException("Invalid locate response", e);
        } catch (RuntimeException e) {
            throw new WrappedException(e);
        }
    }
}
