/*
 * Opens one fixed URL in WebViewActivity, started from the owning MyPageFragment's context;
 * SafeClickListener's onClick runs first, and MyPageFragment builds one listener per history or
 * follow button.
 */
package app.settings;

import android.view.View;

import app.ui.SafeClickListener;

import b.y.w;

import net.velnebex.passport.android.view.activity.WebViewActivity;

public class WebLinkClickListener extends SafeClickListener {

    public final MyPageFragment owner;
    public final String url;

    @Override
    public void onClick(View view) {
        super.onClick(view);
        w.W();
        this.owner.getContext().startActivity(
                WebViewActivity.createWebViewIntent(this.owner.getContext(), this.url, null, null));
    }

    public WebLinkClickListener(MyPageFragment fragment, String url) {

        this.owner = fragment;
        this.url = url;
    }
}
