/*
 * Opens the stored URL in the in-app web view activity with the stored title, started from the
 * fragment. The URL is passed both as the address and as the last intent argument.
 */
package app.shop.map;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * WebView link click listener
 */
public class WebViewClickListener implements View.OnClickListener {
    public final ShopSearchMapFragment fragment;
    public final String url;
    public final String title;

    public WebViewClickListener(ShopSearchMapFragment fragment, String url, String title) {
        this.fragment = fragment;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        Intent intent = WebViewActivity.createWebViewIntent(fragment.getContext(), url, title, url);
        fragment.startActivity(intent);
    }
}
