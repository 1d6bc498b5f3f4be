/*
 * Passes each outcome of the general list request on unchanged to the activity's
 * generalListCallback: a success with its JSON, an error with its code, or a failure with its
 * request. The field is read when the reply arrives, so whichever callback the activity holds at
 * that moment receives it.
 */
package net.velnebex.passport.android;

import app.api.ApiRequest;

import org.json.JSONObject;

/**
 * Result of the general list loaded on return from background: handed on to
 * MainActivity.generalListCallback.
 */
public class GeneralListListener implements ApiRequest.ApiCallback {
    public final MainActivity activity;

    public GeneralListListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject json) {
        activity.generalListCallback.onSuccess(json);
    }

    @Override
    public void onError(int code) {
        activity.generalListCallback.onError(code);
    }

    @Override
    public void onFailure(ApiRequest<?> request) {
        activity.generalListCallback.onFailure(request);
    }
}
