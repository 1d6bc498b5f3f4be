/*
 * Opens the stored url in the web view screen on click, building and starting the intent from the
 * adapter's context.
 */
package app.myshop.article;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

import app.ui.SafeClickListener;

public class WebLinkClickListener extends SafeClickListener {
    public final NearbyInfoAdapter host;
    public final String url;
    public final String title;

    public WebLinkClickListener(NearbyInfoAdapter adapter, String url, String title) {
        this.host = adapter;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        // Calls the base handler before opening the page, which keeps whatever click handling
        // SafeClickListener adds.
        super.onClick(v);
        final Intent intent = WebViewActivity.createWebViewIntent(
                host.context, this.url, this.title, this.url);
        host.context.startActivity(intent);
    }
}
