/*
 * Keeps MainActivity's action bar in step with the drawer. Opening and closing both call the same
 * static refreshActionBar with the activity this listener was built for.
 */
package net.velnebex.passport.android;

import androidx.drawerlayout.widget.DrawerLayout;

/** MainActivity's drawer listener: the menu icon's notice mark is redrawn when the drawer opens or closes. */
public class DrawerListener extends DrawerLayout.SimpleDrawerListener {
    public final MainActivity activity;

    public DrawerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(android.view.View drawerView) {
        MainActivity.refreshActionBar(activity);
    }

    @Override
    public void onDrawerClosed(android.view.View drawerView) {
        MainActivity.refreshActionBar(activity);
    }
}
