/*
 * Handles a tap by first running the base click handling, then building a web-view intent for the
 * stored URL with no title and no extra value. It starts that intent from the fragment's context
 * and records on the fragment that the web view was opened.
 */
package app.shop.map;

import android.content.Intent;
import android.view.View;

import app.ui.SafeClickListener;

import b.y.w;

import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

/**
 * Opens the given URL in the in-app web view.
 */
public class ShopWebLinkListener extends SafeClickListener {
    public final ShopSearchFragment fragment;
    public final String url;

    public ShopWebLinkListener(ShopSearchFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        w.W();
        Intent intent = WebViewActivity.createWebViewIntent(fragment.getContext(),
                url, null, null);
        fragment.getContext().startActivity(intent);
        fragment.webViewOpened = true;
    }
}
