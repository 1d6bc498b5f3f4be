/*
 * On every resume it asks the subclass for a screen name and, when one is given, reports a page
 * view under it.
 */
package app.client.android.core;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsTracker;

/**
 * Base of the activities that report their own screen to analytics.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * @return the page name tracked when this activity shows, or "" when its screens track
     *     themselves
     */
    public abstract String getScreenName();

    @Override
    public void onResume() {
        super.onResume();
        String screenName = getScreenName();
        // isEmpty also covers null, so either null or "" skips tracking.
        if (!TextUtils.isEmpty(screenName)) {
            c.c.a.a.PageTracker.trackPage(new AnalyticsTracker(this), this, screenName);
        }
    }
}
