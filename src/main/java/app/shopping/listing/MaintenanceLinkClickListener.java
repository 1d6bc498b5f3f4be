/*
 * Click handler for a maintenance message that has a URL: it notifies the adapter's listener, then
 * opens the URL in WebViewActivity with the message text as title.
 */
package app.shopping.listing;

import android.content.Intent;
import android.view.View;

import app.ui.SafeClickListener;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.shopping.ShoppingFragment;

public class MaintenanceLinkClickListener extends SafeClickListener {
    public final MaintenanceMessageAdapter adapter;
    public final String title;
    public final String url;

    public MaintenanceLinkClickListener(MaintenanceMessageAdapter adapter, String url, String title) {
        this.adapter = adapter;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onClick(View view) {
        // The adapter's listener must be a ShoppingFragment.LinkClickHandler, or the cast after
        // this call throws ClassCastException.
        super.onClick(view);
        ((ShoppingFragment.LinkClickHandler) adapter.listener).onLinkClicked();
        Intent intent = WebViewActivity.createWebViewIntent(adapter.context, url, title, url);
        adapter.context.startActivity(intent);
    }
}
