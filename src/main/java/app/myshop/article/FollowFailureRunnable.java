/*
 * Runs after a follow request fails: it shows a network-error dialog with a single close button,
 * then marks the article at index as followed with one more follower, re-enables the card's
 * buttons and redraws the item at position.
 */
package app.myshop.article;

import android.app.AlertDialog;

import app.client.android.core.ui.card.holder.ArticleCardHolder;

import tw.com.mujipassport.android.app.R;

public class FollowFailureRunnable implements Runnable {
    public final MyShopStoreArticleAdapter adapter;
    public final int index;
    public final ArticleCardHolder holder;
    public final int position;

    public FollowFailureRunnable(MyShopStoreArticleAdapter adapter, int index, ArticleCardHolder holder, int position) {
        this.adapter = adapter;
        this.index = index;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void run() {
        // The null listener on the positive button means the close button only dismisses the
        // dialog.
        new AlertDialog.Builder(adapter.context)
                .setTitle(adapter.context.getString(R.string.network_error))
                .setMessage(adapter.context.getString(R.string.network_error_description_retry))
                .setPositiveButton(adapter.context.getString(R.string.positive_button_close_string), null)
                .create().show();

        // The count and the followed flag live in the adapter's shared article list, so the card
        // only shows them after the notifyItemChanged call below.
        adapter.articles.get(index).followCount =
                adapter.articles.get(index).followCount + 1;
        adapter.articles.get(index).followed = true;
        MyShopStoreArticleAdapter.setButtonsEnabled(adapter, holder, true);
        adapter.notifyItemChanged(position);
    }

}
