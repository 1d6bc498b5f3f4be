/*
 * Receives the result of an unfollow request started by FollowToggleTask, which has already
 * lowered the article's count and cleared followed. On error or failure it waits 500 ms and
 * restores the follow state: it passes the count and 1 to LicenseTextBuilder.adjustCount and sets
 * followed back to true. It then re-enables the follow views and redraws the card. On success the
 * local state stays as it is, the views are re-enabled and the adapter's followListener is told.
 */
package app.myshop.article;

import android.os.Handler;

import b.y.w;
import common.support.text.builder.LicenseTextBuilder;
import app.api.ApiCallback;
import app.client.android.core.ui.card.holder.ArticleCardHolder;

import org.json.JSONObject;

/**
 * フォロー APIコール結果を処理するコールバック.
 */
public class FollowResultCallback implements ApiCallback {

    public final MyShopArticleAdapter adapter;

    public final ArticleCardHolder cardHolder;

    /**
     * Index into adapter.articles. position below is the adapter position, which counts the
     * message row.
     */
    public final int itemIndex;

    public final int position;

    public FollowResultCallback(MyShopArticleAdapter adapter, ArticleCardHolder cardHolder, int itemIndex, int position) {
        this.adapter = adapter;
        this.cardHolder = cardHolder;
        this.itemIndex = itemIndex;
        this.position = position;
    }

    @Override
    public void onError(int entityId) {
        w.W();

        // フォロー状態を元に戻す
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Mirrors the adjustCount call with -1 in FollowToggleTask, undoing the optimistic
                // unfollow on the same article index.
                adapter.articles.get(itemIndex).followCount = LicenseTextBuilder.adjustCount(adapter.articles.get(itemIndex).followCount, 1);
                adapter.articles.get(itemIndex).followed = true;
                MyShopArticleAdapter.setFollowButtonsEnabled(adapter, cardHolder, true);

                adapter.notifyItemChanged(position);
            }
        }, 500);
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        w.W();
        // On success, the buttons are re-enabled but the local count and followed flag are
        // left unchanged.
        MyShopArticleAdapter.setFollowButtonsEnabled(adapter, cardHolder, true);
        // Called only after the server accepted the unfollow; the adapter's followListener must be
        // set.
        adapter.followListener.onFollowStateChanged();
    }

    @Override
    public void onFailure(String string) {
        w.W();
        // エラー取得時の処理
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same rollback as onError, so both kinds of failed result leave the card followed
                // again.
                adapter.articles.get(itemIndex).followCount = LicenseTextBuilder.adjustCount(adapter.articles.get(itemIndex).followCount, 1);
                adapter.articles.get(itemIndex).followed = true;
                MyShopArticleAdapter.setFollowButtonsEnabled(adapter, cardHolder, true);

                adapter.notifyItemChanged(position);
            }
        }, 500);
    }
}
