package app.client.android.core.fcm;

import b.y.w;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;

import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

/**
 * Result of the AWSMobileClient initialisation that precedes the Pinpoint manager; it is only
 * logged.
 */
public class AwsClientCallback implements Callback<UserStateDetails> {
    public final MujiFcmRegistrationIntentService service;

    public AwsClientCallback(MujiFcmRegistrationIntentService service) {
        this.service = service;
    }

    @Override
    public void onResult(UserStateDetails result) {
        w.x("AWSMobileClient: " + result.getUserState());
    }

    @Override
    public void onError(Exception e) {
        w.x("AWSMobileClient error: " + e.getLocalizedMessage());
    }
}
