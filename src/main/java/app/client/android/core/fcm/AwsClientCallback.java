/*
 * Receives the outcome of AWSMobileClient initialisation and passes the user state, or the error
 * text, to w.debugLog; nothing here blocks or retries.
 */
package app.client.android.core.fcm;

import android.content.Context;

import b.y.w;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;

/**
 * Result of the AWSMobileClient initialisation that precedes a Pinpoint manager (the main screen's
 * or the token registration service's); it is only logged (no network: fails quietly).
 */
public class AwsClientCallback implements Callback<UserStateDetails> {
    public final Context context;

    public AwsClientCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResult(UserStateDetails result) {
        w.debugLog("AWSMobileClient: " + result.getUserState());
    }

    @Override
    public void onError(Exception e) {
        // getLocalizedMessage may return null, which string concatenation turns into the text
        // "null".
        w.debugLog("AWSMobileClient error: " + e.getLocalizedMessage());
    }
}
