/*
 * One instance per menu entry holds the side menu and its URL; each click opens that URL from the
 * menu fragment and then closes the drawer.
 */
package app.base;

import android.view.View;

import app.ui.SafeClickListener;

import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * A side-menu entry that opens a fixed URL in WebViewActivity and then closes the drawer.
 */
public class WebLinkClickListener extends SafeClickListener {
    public final SideMenuFragment fragment;
    public final String url;

    public WebLinkClickListener(SideMenuFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // The base click handling runs before the page opens.
        super.onClick(v);
        fragment.startActivity(WebViewActivity.createWebViewIntent(fragment.getContext(), url, null, null));
        // Closed after the activity starts, so the drawer is already shut when the user comes
        // back.
        fragment.closeDrawer();
    }
}
