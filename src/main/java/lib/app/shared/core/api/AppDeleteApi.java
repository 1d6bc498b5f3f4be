/*
 * Sends only the base request parameters to the account deletion endpoint; the result goes to the
 * callback, and nothing on the device is changed here.
 */
package lib.app.shared.core.api;

import android.content.Context;

import app.api.ApiCallback;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;

import tw.com.mujipassport.android.app.R;

/**
 * Deletes the member's app account; a later restore of it is refused as resigned.
 */
public class AppDeleteApi extends HttpClient {

    public AppDeleteApi(Context context) {
        super(context);
    }

    public void delete(ApiCallback callback) {
        request(apiUrl(R.string.api_delete_account_app), callback, new ApiParamsBuilder(context).build(), false);
    }
}
