package app.myshop.article;

import android.content.Intent;
import android.view.View;

import app.ui.SafeClickListener;

import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * Opens the given url in WebViewActivity, started from the adapter's context. The title is passed
 * as both the second and the fourth argument.
 */
public class ShopUrlClickListener extends SafeClickListener {
    public final ShopNearbyAdapter parent;
    public final String title;
    public final String url;

    public ShopUrlClickListener(ShopNearbyAdapter parent,
                                String title,
                                String url) {
        this.parent = parent;
        this.title = title;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        Intent intent = WebViewActivity.createWebViewIntent(
                parent.context, title, url, title);
        parent.context.startActivity(intent);
    }
}
