package app.util;

import android.content.Context;

import app.api.ApiRequest;

/**
 * Runs backend requests built elsewhere (such as the account registration): each request sends
 * itself and reports to its own listener.
 */
public class ApiClient {

    public final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    public void execute(ApiRequest<?> request) {
        request.execute();
    }
}
