package app.settings;

import app.util.Analytics;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;

/**
 * Results of AWSMobileClient initialisation are only logged, and the fragment passed in is not
 * kept.
 */
public class AwsAuthCallback implements Callback {
    @Override
    public void onResult(Object result) {
        final String message = ((UserStateDetails) result).getUserState().toString();
        Analytics.debugLog();
    }

    @Override
    public void onError(Exception e) {
        Analytics.debugLog();
        e.getLocalizedMessage();
    }

    public AwsAuthCallback(AppSettingsFragment fragment) {
    }
}
