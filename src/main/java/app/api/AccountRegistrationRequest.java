/*
 * Wraps a registration call as an ApiRequest, but execute() sends it through
 * AccountApi.sendRequest instead of send(), so the reply reaches listener, a plain
 * app.api.ApiCallback.
 */
package app.api;

import app.net.RequestParams;

import org.json.JSONObject;

/**
 * Registers a new member; the reply carries its barcodeNo and app_auth_salt.
 */
public class AccountRegistrationRequest extends ApiRequest<JSONObject> {

    public final AccountApi accountApi;
    public final RequestParams params;
    public final String url;
    public final app.api.ApiCallback listener;

    public AccountRegistrationRequest(AccountApi accountApi, RequestParams params, String url, app.api.ApiCallback listener) {
        super(accountApi.context);
        this.accountApi = accountApi;
        this.params = params;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void execute() {
        // With useCache false the reply isn't kept; the base class's callback and result play no
        // part in this call.
        accountApi.sendRequest(url, listener, params, false);
    }

    @Override
    protected JSONObject parse(JSONObject json) {
        return json;
    }
}
