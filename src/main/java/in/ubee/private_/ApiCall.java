package in.ubee.private_;

import android.content.Context;

import in.ubee.api.UbeeOptions;
import in.ubee.api.communication.ApiEndpoints;
import in.ubee.api.communication.Request;
import in.ubee.models.exceptions.InvalidMappingException;

/**
 * One API request run on the background executor. call() sends the request and parses the
 * answer; the result or the error goes to the callback unless the request was canceled first.
 */
public abstract class ApiCall<T> implements Runnable {

    protected final Context context;
    protected final HttpRequest request;
    private final ResultCallback<T> callback;

    public ApiCall(Context context, HttpRequest request, ResultCallback<T> callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    protected abstract T call() throws Exception;

    /**
     * Makes request authorize with a token for the maps key, which also serves the location API.
     */
    public static HttpRequest withMapsToken(Context context, HttpRequest request) {
        UbeeOptions options = UbeeOptions.getInstance(context);
        return request.authorize(ApiEndpoints.mapsTokenRequest, options.getMapsKey(), options.getMapsSecret());
    }

    public static HttpRequest withAdsToken(Context context, HttpRequest request) {
        UbeeOptions options = UbeeOptions.getInstance(context);
        return request.authorize(ApiEndpoints.adsTokenRequest, options.getAdsKey(), options.getAdsSecret());
    }

    public Request start() {
        BackgroundExecutor.execute(this);
        return Request.get(request);
    }

    @Override
    public void run() {
        if (request.isCanceled()) {
            return;
        }
        T result;
        try {
            result = call();
        } catch (SdkException e) {
            fail(e);
            return;
        } catch (Exception e) {
            // Anything else comes from an answer that does not parse.
            fail(new InvalidMappingException("Invalid server response: " + SdkException.getFormattedMessage(e), e));
            return;
        }
        if (!request.isCanceled()) {
            callback.onSuccess(result);
        }
    }

    private void fail(SdkException error) {
        if (!request.isCanceled()) {
            callback.onFailure(error);
        }
    }
}
