package app.myshop.article;

import android.content.Intent;
import android.view.View;

import app.ui.SafeClickListener;

import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * Opens the given url in WebViewActivity, started from the adapter's context. The url is passed
 * as both the second and the fourth argument.
 */
public class ShopUrlClickListener extends SafeClickListener {
    public final ShopNearbyAdapter parent;
    public final String url;
    public final String title;

    public ShopUrlClickListener(ShopNearbyAdapter parent,
                                String url,
                                String title) {
        this.parent = parent;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        Intent intent = WebViewActivity.createWebViewIntent(
                parent.context, url, title, url);
        parent.context.startActivity(intent);
    }
}
