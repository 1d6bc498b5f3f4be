package net.velnebex.passport.android;

import b.y.w;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;

/** Result of MainActivity's AWSMobileClient initialisation; it is only logged (no network: fails quietly). */
public class AwsInitListener implements Callback<UserStateDetails> {
    public final MainActivity activity;

    public AwsInitListener(MainActivity activity) {
        this.activity = activity;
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
