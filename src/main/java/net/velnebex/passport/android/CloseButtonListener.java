/*
 * Reselects the item already selected in the bottom navigation, relying on the reselection
 * handling to return to the tab's root.
 */
package net.velnebex.passport.android;

import android.view.View;

/**
 * MainActivity's header close button: leaves the web pages and returns to the root of the current
 * tab, as a tap on that tab does.
 */
public class CloseButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public CloseButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.bottomNavigation.setSelectedItemId(activity.bottomNavigation.getSelectedItemId());
    }
}
