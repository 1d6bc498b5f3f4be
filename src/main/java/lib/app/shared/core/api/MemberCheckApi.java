/*
 * Sends the base parameters plus a "tel" flag to the member check endpoint, so one call serves
 * both checks, and the callback receives the reply.
 */
package lib.app.shared.core.api;

import android.content.Context;

import app.api.ApiCallback;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import tw.com.mujipassport.android.app.R;

/**
 * Checks before and during the account deletion that the member can be deleted; with tel, also
 * that the phone-number membership is gone.
 */
public class MemberCheckApi extends HttpClient {

    public MemberCheckApi(Context context) {
        super(context);
    }

    public void check(ApiCallback callback, boolean tel) {
        RequestParams params = new ApiParamsBuilder(context).build();
        // The flag is sent as the string "1" or "0", not as true or false.
        params.values.put("tel", tel ? "1" : "0");
        request(apiUrl(R.string.api_check_member), callback, params, false);
    }
}
