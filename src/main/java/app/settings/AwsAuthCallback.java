/*
 * Receives the outcome of the AWSMobileClient initialization started in
 * AppSettingsFragment.onCreate; onResult expects a UserStateDetails and reads its user state as
 * text.
 */
package app.settings;

import b.y.w;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;

public class AwsAuthCallback implements Callback {
    @Override
    public void onResult(Object result) {
        final String message = ((UserStateDetails) result).getUserState().toString();
        w.W();
    }

    @Override
    public void onError(Exception e) {
        w.W();
        e.getLocalizedMessage();
    }

    public AwsAuthCallback(AppSettingsFragment fragment) {
    }
}
