/*
 * Makes one call per shown page, each building its own empty TrackingEvent, so no event object is
 * shared between pages.
 */
package c.c.a.a;

import android.app.Activity;

import app.loyalty.model.tracking.TrackingEvent;
import app.util.AnalyticsTracker;

/**
 * Page tracking: reports a shown page with no further context data.
 */
public class PageTracker {

    public static void trackPage(AnalyticsTracker tracker, Activity activity, String pageName) {
        tracker.trackPage(activity, pageName, new TrackingEvent());
    }
}
