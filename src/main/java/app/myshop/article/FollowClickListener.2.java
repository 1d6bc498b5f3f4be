package app.myshop.article;

import android.os.Handler;
import android.view.View;

import app.client.android.core.ui.card.holder.ArticleCardHolder;

/**
 * Click handler for the follow area. position and index are fixed when the card is bound.
 */
public class FollowClickListener implements View.OnClickListener {
    public final ArticleCardHolder holder;
    public final int position;
    public final int index;
    public final MyShopArticleAdapter2 adapter;

    public FollowClickListener(MyShopArticleAdapter2 adapter, ArticleCardHolder holder, int position, int index) {
        this.holder = holder;
        this.position = position;
        this.index = index;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The toggle work runs 100 ms after the click, on a Handler tied to the clicking thread's
        // looper.
        new Handler().postDelayed(new FollowToggleTask(this, v), 100);
    }
}
