/*
 * Opens an article from its card. It records the view with NewsClickTracker, reports the click to
 * the adapter's articleClickListener, then starts WebViewActivity on the article's linkUrl. The
 * adapter binds it only to cards with a non-empty linkUrl.
 */
package app.myshop.article;

import android.content.Intent;
import android.view.View;

import app.api.NewsClickTracker;
import app.ui.SafeClickListener;

import net.velnebex.passport.android.model.News;
import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * shop card をクリックした際の処理.
 * prepare url then launch webview.
 */
public class NewsCardClickListener extends SafeClickListener {

    public final ArticleListAdapter adapter;

    public final News news;

    /**
     * True when the card's follow toggle was hidden at bind time; passed on to the article click
     * listener.
     */
    public final boolean followButtonHidden;

    /**
     * Index into the article list; position is the adapter position.
     */
    public final int itemIndex;

    public final int position;

    public NewsCardClickListener(ArticleListAdapter adapter,
                                    News news,
                                    boolean followButtonHidden,
                                    int itemIndex,
                                    int position) {
        this.adapter = adapter;
        this.news = news;
        this.followButtonHidden = followButtonHidden;
        this.itemIndex = itemIndex;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // 閲覧計測
        new NewsClickTracker().track(news, adapter.context);

        adapter.articleClickListener.onArticleClick(news, followButtonHidden, itemIndex, position);
        // linkUrl is passed as both the first and last argument, with the title between them.
        Intent intent = WebViewActivity.createWebViewIntent(adapter.context, news.linkUrl, news.title, news.linkUrl);
        adapter.context.startActivity(intent);
    }
}
