package f.a.a.a.e0.checkin;

import android.content.Context;
import android.view.View;

import app.ui.SafeClickListener;

import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

/**
 * This class implements a method on onClickListener that defines the store link
 * click behaviour
 */
public class ShopSearchLinkClickListener extends SafeClickListener {
    /**
     * Only the position is kept. The shop is looked up when clicked, so shops must still hold that
     * index at that time.
     */
    public final int position;
    public final CheckInShopAdapter parent;

    /**
     * parent.linkHost must be a ShopSearchFragment.CheckInShopLinkCallback, or the click throws
     * ClassCastException.
     */
    public ShopSearchLinkClickListener(CheckInShopAdapter parent,
                                       int position) {
        this.parent = parent;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // mark that the fragment has opened a web page
        ((ShopSearchFragment.CheckInShopLinkCallback) parent.linkHost)
                .fragment.webViewOpened = true;
        Context context = parent.context;

        context.startActivity(WebViewActivity
                .createWebViewIntent(context, parent.shops.get(position).url,
                        parent.shops.get(position).shopName,
                        parent.shops.get(position).url));
    }
}
