/*
 * Handles a tap on a shopping article. After SafeClickListener's own onClick, it tells the page's
 * handler that a link was tapped, then starts WebViewActivity with the article's linkUrl and
 * title.
 */
package app.shopping.listing;

import android.content.Context;
import android.view.View;

import app.ui.SafeClickListener;
import net.velnebex.passport.android.model.shopping.MenuBanner;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.shopping.ShoppingFragment;

/**
 * Opens a feature area, free editor area or category article in the web view after the shopping
 * page has tracked the tap.
 */
public class ArticleLinkClickListener extends SafeClickListener {
    public final Context context;
    public final ItemClickHandler listener;
    public final MenuBanner article;

    public ArticleLinkClickListener(Context context, ItemClickHandler listener, MenuBanner article) {
        this.context = context;
        this.listener = listener;
        this.article = article;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        ((ShoppingFragment.LinkClickHandler) listener).onLinkClicked();
        // linkUrl is passed both as the page to load and as the last argument of
        // createWebViewIntent. The listener must be a ShoppingFragment.LinkClickHandler, or the
        // cast above throws ClassCastException.
        context.startActivity(WebViewActivity.createWebViewIntent(context, article.linkUrl, article.title, article.linkUrl));
    }
}
