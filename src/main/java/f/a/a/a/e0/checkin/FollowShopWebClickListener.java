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
public class FollowShopWebClickListener extends SafeClickListener {
    /**
     * Only the position is kept. The shop is read from adapter.shops when clicked, so the index
     * must still be valid then.
     */
    public final int position;
    public final FollowShopAdapter adapter;

    /**
     * adapter.fragmentHost must be a ShopSearchFragment.FollowShopLinkCallback, or the click
     * throws ClassCastException.
     */
    public FollowShopWebClickListener(FollowShopAdapter adapter,
                                      int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // mark that the fragment has opened a web page
        ((ShopSearchFragment.FollowShopLinkCallback) adapter.fragmentHost)
                .fragment.webViewOpened = true;
        Context context = adapter.context;
        context.startActivity(WebViewActivity
                .createWebViewIntent(context, adapter.shops.get(position).url,
                        adapter.shops.get(position).shopName,
                        adapter.shops.get(position).url));
    }
}
