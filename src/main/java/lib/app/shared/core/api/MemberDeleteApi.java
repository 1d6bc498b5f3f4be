/*
 * Sends only the base request parameters to the member deletion endpoint and hands the reply to
 * the callback; no local data is changed here.
 */
package lib.app.shared.core.api;

import android.content.Context;

import app.api.ApiCallback;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;

import tw.com.mujipassport.android.app.R;

/**
 * Deletes the member's phone-number membership.
 */
public class MemberDeleteApi extends HttpClient {

    public MemberDeleteApi(Context context) {
        super(context);
    }

    public void delete(ApiCallback callback) {
        request(apiUrl(R.string.api_delete_member), callback, new ApiParamsBuilder(context).build(), false);
    }
}
