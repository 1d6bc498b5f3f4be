/*
 * An HttpClient with one call that sends the provider and the id token along with the common
 * parameters.
 */
package app.api;

import android.content.Context;

import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import tw.com.mujipassport.android.app.R;

/**
 * Links the member to a Google or Apple account by its id token, or unlinks it with an empty token.
 */
public class SnsLinkRequest extends HttpClient {

    public SnsLinkRequest(Context context) {
        super(context);
    }

    /**
     * provider is "google" or "apple".
     */
    public void request(ApiCallback callback, String provider, String idToken) {
        RequestParams params = new ApiParamsBuilder(context).build();
        params.values.put("provider", provider);
        params.values.put("idToken", idToken);
        // The reply goes to callback as it comes; with useCache false it isn't kept.
        request(apiUrl(R.string.api_regist_sns), callback, params, false);
    }
}
