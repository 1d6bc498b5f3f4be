/*
 * Wraps a caller's ApiCallback for a check-in call so the loader records the shop once the backend
 * accepts it.
 */
package app.api;

import org.json.JSONObject;

/**
 * The callback of one check-in request: a check-in the backend accepted is recorded in the loader
 * before the outcome goes on to callback.
 */
public class CheckInCallback implements ApiCallback {

    public final CheckInLoader loader;
    public final ApiCallback callback;
    public final String shopCode;

    public CheckInCallback(CheckInLoader loader, ApiCallback callback, String shopCode) {
        this.loader = loader;
        this.callback = callback;
        this.shopCode = shopCode;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // Recorded before forwarding, so a callback that refreshes shop lists already sees this
        // check-in; callback must be non-null, since it is called without a check.
        loader.recordCheckIn(shopCode);
        callback.onSuccess(json);
    }

    @Override
    public void onError(int code) {
        callback.onError(code);
    }

    @Override
    public void onFailure(String message) {
        callback.onFailure(message);
    }
}
