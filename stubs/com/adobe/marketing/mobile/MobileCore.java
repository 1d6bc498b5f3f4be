// Stand-in for Adobe Experience Platform Mobile Core (com.adobe.marketing.mobile.MobileCore), which is not
// served. It records what the app reports (lifecycle and tracking calls), readable through getRecords()
// and written to logcat under the tag "MobileCore"; it sends nothing.
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class MobileCore {

    private static final String TAG = "MobileCore";
    private static final List<String> RECORDS = new ArrayList<>();
    private static Application application;

    private MobileCore() {
    }

    public static synchronized void setApplication(Application app) {
        application = app;
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        record("lifecycleStart", null, additionalContextData);
    }

    public static void lifecyclePause() {
        record("lifecyclePause", null, null);
    }

    public static void trackState(String state, Map<String, String> contextData) {
        record("trackState", state, contextData);
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        record("trackAction", action, contextData);
    }

    /**
     * Stand-in only: what the app reported so far, oldest first, one line each:
     * the call, then the state or action name, then the context data sorted by key.
     */
    public static synchronized List<String> getRecords() {
        return new ArrayList<>(RECORDS);
    }

    private static synchronized void record(String call, String name, Map<String, String> data) {
        if (application == null) {
            Log.e(TAG, "Failed to " + call + " (Context must be set before calling SDK methods)");
            return;
        }
        StringBuilder line = new StringBuilder(call);
        if (name != null) {
            line.append(' ').append(name);
        }
        if (data != null && !data.isEmpty()) {
            line.append(' ').append(new TreeMap<>(data));
        }
        RECORDS.add(line.toString());
        Log.i(TAG, line.toString());
    }
}
