package in.ubee.private_;

import android.content.Context;
import android.text.TextUtils;

import in.ubee.api.communication.ApiEndpoints;

import java.nio.charset.Charset;

/**
 * Uploads the stored analytics or error records, the newest 1000 at most, as one JSON array to
 * the user data endpoint, and deletes them once the server accepted them. Runs on the calling
 * thread; the callback may be null.
 */
final class UploadManager {

    private UploadManager() {
    }

    static void upload(Context context, AnalyticsDatabase database, ResultCallback<Void> callback) {
        database.trimAnalytics();
        IdAndValueList<String> records = database.getAnalytics(context, 0);
        try {
            if (post(context, records)) {
                database.deleteAnalytics(records.getIds());
            }
            done(callback, null);
        } catch (SdkException e) {
            done(callback, e);
        }
    }

    static void upload(Context context, BaseErrorDatabase database, ResultCallback<Void> callback) {
        database.trimErrors();
        IdAndValueList<String> records = database.fetchErrors(context);
        try {
            if (post(context, records)) {
                database.deleteErrors(records.getIds());
            }
            done(callback, null);
        } catch (SdkException e) {
            done(callback, e);
        }
    }

    /**
     * @return false when there was nothing to send
     */
    private static boolean post(Context context, IdAndValueList<String> records) throws SdkException {
        if (records == null) {
            // The database has already reported why it could not read them.
            throw new SdkException("The records could not be read");
        }
        if (records.isEmpty()) {
            return false;
        }
        String body = "[" + TextUtils.join(",", records.getValues()) + "]";
        ApiCall.withAdsToken(context, ApiEndpoints.userData()).execute(context, HttpHeaders.getJsonPostHeaders(),
                body.getBytes(Charset.forName("UTF-8")), false);
        return true;
    }

    private static void done(ResultCallback<Void> callback, SdkException error) {
        if (callback != null) {
            if (error == null) {
                callback.onSuccess(null);
            } else {
                callback.onFailure(error);
            }
        }
    }
}
