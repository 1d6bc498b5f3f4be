/*
 * Click handler for a menu banner with a link: it notifies the adapter's listener, then opens the
 * banner's URL in WebViewActivity, passing null where a title could go.
 */
package app.shopping.listing;

import android.content.Intent;
import android.view.View;

import app.ui.SafeClickListener;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.shopping.ShoppingFragment;

public class MenuBannerLinkClickListener extends SafeClickListener {
    public final MenuBannerAdapter adapter;
    public final String url;

    public MenuBannerLinkClickListener(MenuBannerAdapter adapter, String url) {
        this.adapter = adapter;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        // The adapter's listener has to be a ShoppingFragment.LinkClickHandler for the cast after
        // this call to succeed.
        super.onClick(view);
        ((ShoppingFragment.LinkClickHandler) adapter.listener).onLinkClicked();
        Intent intent = WebViewActivity.createWebViewIntent(adapter.context, url, null, url);
        adapter.context.startActivity(intent);
    }
}
