/*
 * Sends the page URL, with the base params, to the auto-login endpoint without caching, so no
 * earlier reply is returned; the caller reads the reply with parseRedirectUrl.
 */
package app.api.login;

import android.content.Context;

import app.api.ApiCallback;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Asks the backend for a signed-in URL of a web page (the daily web auto-login).
 */
public class LoginApi extends HttpClient {

    public LoginApi(Context context) {
        super(context);
    }

    public void autoLogin(String url, ApiCallback callback) {
        RequestParams params = new ApiParamsBuilder(context).build();
        params.values.put("url", url);
        // With useCache false, request returns null here and nothing is kept on disk.
        request(apiUrl(R.string.api_auto_login), callback, params, false);
    }

    /**
     * The URL to load in place of the page: it signs the member in and goes on to the page.
     */
    public String parseRedirectUrl(JSONObject json) {
        // optString gives an empty string when the reply has no url.
        return json.optString("url");
    }
}
