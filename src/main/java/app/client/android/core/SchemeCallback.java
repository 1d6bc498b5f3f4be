/*
 * Every outcome of the call, success, error code or failure, hands the same activity to
 * handleScheme, so routing waits for the call to end but not for it to succeed.
 */
package app.client.android.core;

import app.api.ApiRequest;

import net.velnebex.passport.android.SchemeActivity;

import org.json.JSONObject;

/** The general list of a deep link's start has loaded (or failed: the kept list decides): SchemeActivity routes the link. */
public class SchemeCallback implements ApiRequest.ApiCallback {
    public final SchemeActivity activity;

    public SchemeCallback(SchemeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // The reply is not read here.
        SchemeActivity.handleScheme(activity);
    }

    @Override
    public void onError(int code) {
        SchemeActivity.handleScheme(activity);
    }

    @Override
    public void onFailure(ApiRequest<?> request) {
        SchemeActivity.handleScheme(activity);
    }
}
