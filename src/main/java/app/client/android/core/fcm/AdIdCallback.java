/*
 * Builds an Account from the fetched account reply and calls syncAccount on the registration
 * service with the token and ad ID it has held since TokenCallback. An error or failure goes only
 * to w.debugLog and ends the chain there, so syncAccount is not called.
 */
package app.client.android.core.fcm;

import app.api.ApiCallback;
import app.loyalty.model.Account;

import b.y.w;

import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

import org.json.JSONObject;

/**
 * Receives the member's account and hands it on to syncAccount with the token and ad ID; without
 * an account nothing is sent.
 */
public class AdIdCallback implements ApiCallback {
    public final MujiFcmRegistrationIntentService service;
    public final String deviceToken;
    public final String adId;

    public AdIdCallback(MujiFcmRegistrationIntentService service, String deviceToken, String adId) {
        this.service = service;
        this.deviceToken = deviceToken;
        this.adId = adId;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // The ad ID may be null, because DeviceRegistrar passes null when tracking is limited or
        // the ID can't be read; it is passed on unchanged.
        MujiFcmRegistrationIntentService.syncAccount(service, new Account(json), deviceToken, adId);
    }

    @Override
    public void onError(int code) {
        w.debugLog("getAccount error:" + code);
    }

    @Override
    public void onFailure(String message) {
        w.debugLog("getAccount failure:" + message);
    }
}
