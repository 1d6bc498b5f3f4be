/*
 * Both track calls go through contextData, which takes the event's map and adds the stored user id
 * when one is set. The id lives in its own SharedPreferences file, so it carries over between
 * launches. Calls made before setUserId go out without an id.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.loyalty.model.tracking.TrackingEvent;

import com.adobe.marketing.mobile.MobileCore;

import java.util.Map;

/**
 * Reports taps (actions) and shown pages (states) to Adobe Mobile Core, with the context data of
 * a TrackingEvent and the user id (the member's barcode number) once it is set.
 */
public class AnalyticsTracker {

    /** The tracker's own store, which the app's data wipe (AppDataCleaner) leaves alone. */
    public static final String PREFS_NAME = "analytics";
    public static final String USER_ID_KEY = "userId";

    public final SharedPreferences prefs;

    public AnalyticsTracker(Context context) {
        // The application context keeps the tracker from holding on to a screen.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void trackAction(String action, TrackingEvent event) {
        MobileCore.trackAction(action, contextData(event));
    }

    /** Reports pageName as shown; activity is the screen showing it. */
    public void trackPage(Activity activity, String pageName, TrackingEvent event) {
        MobileCore.trackState(pageName, contextData(event));
    }

    /** Sets the user id sent with every later call ("" clears it). */
    public void setUserId(String userId) {
        // commit writes synchronously and returns once the value is stored.
        prefs.edit().putString(USER_ID_KEY, userId).commit();
    }

    private Map<String, String> contextData(TrackingEvent event) {
        Map<String, String> data = event.toContextData();
        String userId = prefs.getString(USER_ID_KEY, "");
        // A missing or empty id adds no userId key, so untracked members send only the event's own
        // data.
        if (!TextUtils.isEmpty(userId)) {
            data.put(USER_ID_KEY, userId);
        }
        return data;
    }
}
