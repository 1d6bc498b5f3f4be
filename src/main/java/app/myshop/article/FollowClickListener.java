/*
 * Handles a tap on a card's follow area by posting a FollowToggleTask 100 ms later on the current
 * thread's looper, so the toggle work runs after the tap has been handled. Each instance is tied
 * to exactly one of the two adapters and the other field is null; FollowToggleTask picks its
 * branch by testing storeAdapter.
 */
package app.myshop.article;

import android.os.Handler;
import android.view.View;

import app.client.android.core.ui.card.holder.ArticleCardHolder;

/**
 * お気に入りスイッチをタップした際の処理.
 * 内部でハンドラを呼び出して、タップの直後に非同期の処理に移る
 */
public class FollowClickListener implements View.OnClickListener {

    public final MyShopArticleAdapter adapter;

    public final MyShopStoreArticleAdapter storeAdapter;

    public final ArticleCardHolder cardHolder;

    public final int position;

    /**
     * Index into the adapter's article list. position is the card's adapter position, which for
     * MyShopArticleAdapter is one higher because of its message row.
     */
    public final int index;

    public FollowClickListener(MyShopArticleAdapter adapter, ArticleCardHolder holder, int position, int index) {
        this.adapter = adapter;
        this.storeAdapter = null;
        this.cardHolder = holder;
        this.position = position;
        this.index = index;
    }

    /**
     * The same for the store article adapter: position and index are fixed when the card is bound.
     */
    public FollowClickListener(MyShopStoreArticleAdapter adapter, ArticleCardHolder holder, int position, int index) {
        this.cardHolder = holder;
        this.position = position;
        this.index = index;
        this.adapter = null;
        this.storeAdapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Each tap posts a new task. The follow views are disabled only when the task runs.
        new Handler().postDelayed(new FollowToggleTask(this, v), 100);
    }
}
