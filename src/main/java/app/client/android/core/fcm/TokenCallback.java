/*
 * First step of the token registration chain: holds the FCM token while DeviceRegistrar reads the
 * ad ID, then passes both to checkAccount on the registration service.
 */
package app.client.android.core.fcm;

import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

/**
 * Gets the advertising ID from DeviceRegistrar (null when there is none) and goes on to check the
 * member's account with it and the FCM token.
 */
public class TokenCallback {
    public final MujiFcmRegistrationIntentService service;
    public final String deviceToken;

    public TokenCallback(MujiFcmRegistrationIntentService service, String deviceToken) {
        this.service = service;
        this.deviceToken = deviceToken;
    }

    /**
     * DeviceRegistrar calls this on the main thread, with adId null when tracking is limited or
     * the ID can't be read.
     */
    public void onAdIdLoaded(String adId) {
        MujiFcmRegistrationIntentService.checkAccount(service, deviceToken, adId);
    }
}
