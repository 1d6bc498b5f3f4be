/*
 * Adds one call to HttpClient for the charge screens. The URL comes from
 * UrlBuilder.buildLocalizedUrl with the corporate domain resource, and the parameters come from
 * ApiParamsBuilder.
 */
package app.mobile.client.core.api.client;

import android.content.Context;

import app.api.ApiCallback;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.url.UrlBuilder;

import tw.com.mujipassport.android.app.R;

/**
 * The backend client of the prepaid charge screens.
 */
public class ApiClient extends HttpClient {

    /** The charge status of the signed member: its status and, once charged, the charge result. */
    static final String CHARGE_STATUS_PATH = "/api/get_prepaid_charge_status";

    public ApiClient(Context context) {
        super(context);
    }

    /**
     * Asks the server for the charge status and hands the reply to callback. The charge screen
     * calls it on every tick of its timer, the complete screen once for the charge result.
     */
    public void requestChargeStatus(ApiCallback callback) {
        // Passes false in the place where CouponListPresenter passes its useCache flag, so each
        // poll asks for a fresh reply.
        request(UrlBuilder.buildLocalizedUrl(context.getString(R.string.url_corporate_domain), CHARGE_STATUS_PATH),
                callback, ApiParamsBuilder.create(context), false);
    }
}
