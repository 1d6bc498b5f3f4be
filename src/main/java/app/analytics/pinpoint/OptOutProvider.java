package app.analytics.pinpoint;

import android.content.Context;

import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.AppLevelOptOutProvider;

/**
 * App-level opt-out hook for Pinpoint that keeps the Context it was built with.
 */
public class OptOutProvider implements AppLevelOptOutProvider {

    public Context context;

    public OptOutProvider(Context mContext) {
        context = mContext;
    }

}
