package app.analytics.pinpoint;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.AppLevelOptOutProvider;

/**
 * App-level opt-out for Pinpoint: the app is opted out of push while its notifications are turned
 * off on the device.
 */
public class OptOutProvider implements AppLevelOptOutProvider {

    public Context context;

    public OptOutProvider(Context mContext) {
        context = mContext;
    }

    @Override
    public boolean isOptedOut() {
        return !NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

}
