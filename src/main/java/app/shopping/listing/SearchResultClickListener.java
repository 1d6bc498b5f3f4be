/*
 * Click handler for one search-result card: it notifies the adapter's listener, then opens the
 * item's link URL in WebViewActivity with the item's title.
 */
package app.shopping.listing;

import android.view.View;

import app.ui.SafeClickListener;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.shopping.ShoppingFragment;

public class SearchResultClickListener extends SafeClickListener {
    public final SearchResultAdapter adapter;
    public final int position;

    public SearchResultClickListener(SearchResultAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        ((ShoppingFragment.LinkClickHandler) adapter.listener).onLinkClicked();
        // The item is read from the adapter's list by the stored position at click time, so the
        // list must still hold an item at that index.
        adapter.context.startActivity(WebViewActivity.createWebViewIntent(adapter.context, adapter.items.get(position).linkUrl, adapter.items.get(position).title, adapter.items.get(position).linkUrl));
    }
}
