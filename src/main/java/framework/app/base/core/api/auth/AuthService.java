/*
 * Sends the base request parameters plus the stored PIN to the app auth endpoint, and the callback
 * receives the reply.
 */
package framework.app.base.core.api.auth;

import android.content.Context;
import android.preference.PreferenceManager;

import app.api.ApiCallback;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import tw.com.mujipassport.android.app.R;

/**
 * Authenticates the stored barcode number with the stored PIN ("barcodePin"). The OK reply carries
 * the member's app_auth_salt (read through AppAuthInfo); a wrong PIN gives an error code.
 */
public class AuthService extends HttpClient {

    public AuthService(Context context) {
        super(context);
    }

    public void authenticate(ApiCallback callback) {
        RequestParams params = new ApiParamsBuilder(context).build();
        // barcodePin is read at call time, so a PIN saved just before the call is the one sent.
        String pin = PreferenceManager.getDefaultSharedPreferences(context).getString("barcodePin", "");
        // A missing PIN is sent as an empty string, so the "pin" parameter is always present.
        params.values.put("pin", pin == null ? "" : pin);
        request(apiUrl(R.string.api_auth_app), callback, params, false);
    }
}
