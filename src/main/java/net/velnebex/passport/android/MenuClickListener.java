/*
 * Click handler for MainActivity's menu button. GravityCompat.START opens the drawer on the start
 * side, which is the left in left-to-right layouts and the right in right-to-left ones.
 */
package net.velnebex.passport.android;

import android.view.View;

import androidx.core.view.GravityCompat;

/** MainActivity's header menu button: opens the side drawer. */
public class MenuClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MenuClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.drawerLayout.openDrawer(GravityCompat.START);
    }
}
