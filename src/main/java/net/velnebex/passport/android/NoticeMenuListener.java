/*
 * Click handler that hands every tap to the activity's showVersionUpDialog. It holds no state
 * except the activity it was built for.
 */
package net.velnebex.passport.android;

import android.view.View;

/** The header menu button in limited mode (forced update): shows the version-up dialog instead. */
public class NoticeMenuListener implements View.OnClickListener {
    public final MainActivity activity;

    public NoticeMenuListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showVersionUpDialog();
    }
}
