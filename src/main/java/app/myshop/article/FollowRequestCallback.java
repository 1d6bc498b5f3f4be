/*
 * Handles the response to a follow request for one article card. On success it re-enables the
 * card's buttons and tells the adapter's follow listener that the state changed. On failure or
 * error it waits 500 ms, then marks the article at index as followed, adds one to its count,
 * re-enables the buttons and redraws the item at position. Both index and position are fixed when
 * the callback is built, so they must still point at the same article when the reply arrives.
 */
package app.myshop.article;

import android.os.Handler;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.client.android.core.ui.card.holder.ArticleCardHolder;

public class FollowRequestCallback implements ApiCallback {
    public final MyShopStoreArticleAdapter adapter;
    public final ArticleCardHolder holder;
    public final int index;
    public final int position;

    public FollowRequestCallback(MyShopStoreArticleAdapter adapter, ArticleCardHolder holder, int index, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.index = index;
        this.position = position;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        b.y.w.W();

        MyShopStoreArticleAdapter.setButtonsEnabled(adapter, holder, true);
        // The buttons are enabled before the listener runs, so anything the listener triggers sees
        // a usable card.
        adapter.followSuccessCallback.onFollowStateChanged();
    }

    @Override
    public void onFailure(String s) {
        b.y.w.W();

        // 500ms後に元に戻す
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.articles.get(index).followCount =
                        adapter.articles.get(index).followCount + 1;
                adapter.articles.get(index).followed = true;
                MyShopStoreArticleAdapter.setButtonsEnabled(adapter, holder, true);
                adapter.notifyItemChanged(position);
            }
        }, 500);
    }

    @Override
    public void onError(int code) {
        b.y.w.W();

        // カウントを戻す && ボタンの状態を最後にする
        // 500ms後に元に戻す
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This is the same step as in onFailure, so a failure message and an error code
                // leave the card in the same state.
                adapter.articles.get(index).followCount =
                        adapter.articles.get(index).followCount + 1;
                adapter.articles.get(index).followed = true;
                MyShopStoreArticleAdapter.setButtonsEnabled(adapter, holder, true);
                adapter.notifyItemChanged(position);
            }
        }, 500);
    }
}
