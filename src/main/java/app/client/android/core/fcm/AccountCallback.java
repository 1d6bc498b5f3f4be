/*
 * Receives the reply to the account update that carries the device token and ad ID, the last call
 * of the token registration chain, and passes each outcome only to w.debugLog, so nothing is
 * retried or shown to the user.
 */
package app.client.android.core.fcm;

import app.api.ApiCallback;

import b.y.w;

import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

import org.json.JSONObject;

/**
 * Result of the account update with the device token; it is only logged.
 */
public class AccountCallback implements ApiCallback {
    public final MujiFcmRegistrationIntentService service;

    public AccountCallback(MujiFcmRegistrationIntentService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(JSONObject json) {
        w.debugLog("AccountCallback success");
    }

    @Override
    public void onError(int code) {
        // code is the error code the API layer reports; here it only becomes part of the message.
        w.debugLog("AccountCallback error:" + code);
    }

    @Override
    public void onFailure(String message) {
        w.debugLog("AccountCallback failure:" + message);
    }
}
