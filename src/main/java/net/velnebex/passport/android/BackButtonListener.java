/*
 * Every tap goes through onBackPressed, so whatever overrides the Back key also controls this
 * button.
 */
package net.velnebex.passport.android;

import android.view.View;

/**
 * MainActivity's header back button: the same as the Back key, so a web page steps back through
 * its history first (BackHandlingPage).
 */
public class BackButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public BackButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
