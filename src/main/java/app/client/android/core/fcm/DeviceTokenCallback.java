/*
 * Receives the reply to the ad ID update sent while push is off and passes each outcome only to
 * w.debugLog, so a failed update is neither retried nor reported to the user.
 */
package app.client.android.core.fcm;

import app.api.ApiCallback;

import b.y.w;

import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

import org.json.JSONObject;

/**
 * Result of the ad ID update sent while push is off; it is only logged.
 */
public class DeviceTokenCallback implements ApiCallback {
    public final MujiFcmRegistrationIntentService service;

    public DeviceTokenCallback(MujiFcmRegistrationIntentService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(JSONObject json) {
        w.debugLog("DeviceTokenCallback success");
    }

    @Override
    public void onError(int code) {
        w.debugLog("DeviceTokenCallback error:" + code);
    }

    @Override
    public void onFailure(String message) {
        w.debugLog("DeviceTokenCallback failure:" + message);
    }
}
