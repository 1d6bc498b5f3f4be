/*
 * Holds the one in-flight OkHttp call, which ProfileCallback clears when the call ends, and offers
 * a connectivity check that callers can run before they issue a request.
 */
package app.client.android.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.Call;

/**
 * Holds the call in flight of a plain HTTP request and tells whether the device is online.
 */
public class NetworkClient {

    /** The call in flight; set by the caller that issues it. */
    public Call call;

    /**
     * Returns false when there is no active network, as well as when the active one is not
     * connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and that case counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
