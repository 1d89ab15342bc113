package in.ubee.private_;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private static Context appContext;

    public static boolean isConnected(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * A null context falls back to the stored appContext. The result is passed to
     * SdkHelper.checkNotNull with the label "Context".
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            context = appContext;
        }
        SdkHelper.checkNotNull(context, "Context");

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Throws ConnectivityException unless there is an active network that is connected or
     * connecting.
     */
    public static void checkConnected(Context context) throws ConnectivityException {
        if (!isConnected(context)) {
            throw new ConnectivityException();
        }
    }
}
