package app.mobile.client.core.api.client;

import android.content.Context;

import app.api.http.HttpClient;

/**
 * The backend client of the prepaid charge screens.
 */
public class ApiClient extends HttpClient {

    public ApiClient(Context context) {
        super(context);
    }
}
