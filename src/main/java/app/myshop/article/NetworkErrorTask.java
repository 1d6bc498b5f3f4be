/*
 * Runs 500 ms after an unfollow attempted without a network. It shows a network error dialog with
 * a close button, then reverts the optimistic unfollow from FollowToggleTask: the count goes
 * through LicenseTextBuilder.adjustCount with 1 and followed is set back to true. Finally it
 * re-enables the card's follow views and redraws the card.
 */
package app.myshop.article;

import android.app.AlertDialog;

import common.support.text.builder.LicenseTextBuilder;
import app.client.android.core.ui.card.holder.ArticleCardHolder;

import tw.com.mujipassport.android.app.R;

/**
 * ネットワークエラーの場合に処理する遅延実行タスク.
 */
public class NetworkErrorTask implements Runnable {

    public final MyShopArticleAdapter adapter;

    /**
     * Index into adapter.articles; position is the adapter position passed to notifyItemChanged.
     */
    public final int itemIndex;

    public final ArticleCardHolder cardHolder;

    public final int position;

    public NetworkErrorTask(MyShopArticleAdapter adapter, int itemIndex, ArticleCardHolder cardHolder, int position) {
        this.adapter = adapter;
        this.cardHolder = cardHolder;
        this.itemIndex = itemIndex;
        this.position = position;
    }

    @Override
    public void run() {

        // The close button has no handler, and the rollback below runs right after show without
        // waiting for the dialog to close.
        new AlertDialog.Builder(adapter.context)
                .setTitle(adapter.context.getString(R.string.network_error))
                .setMessage(adapter.context.getString(R.string.network_error_description_retry))
                .setPositiveButton(adapter.context.getString(R.string.positive_button_close_string), null)
                .create()
                .show();

        adapter.articles.get(itemIndex).followCount = LicenseTextBuilder.adjustCount(adapter.articles.get(itemIndex).followCount, 1);
        adapter.articles.get(itemIndex).followed = true;
        MyShopArticleAdapter.setFollowButtonsEnabled(adapter, cardHolder, true);

        adapter.notifyItemChanged(position);
    }
}
