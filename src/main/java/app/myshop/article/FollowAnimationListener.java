/*
 * Sends the follow request for an article card once its 500 ms scale animation ends. By then
 * FollowToggleTask has already raised the count and set followed. The request goes through the
 * adapter's followRequester. An error, a failure or a missing network undoes that optimistic
 * change 500 ms later: it subtracts 1 from the count, clears followed, re-enables the card's
 * follow views and redraws the card. Success keeps the local state and tells the adapter's
 * followListener. Every branch re-enables the views, because FollowToggleTask disabled them before
 * starting the animation.
 */
package app.myshop.article;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.animation.Animation;

import b.y.w;
import app.api.ApiCallback;
import app.client.android.core.ui.card.holder.ArticleCardHolder;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * make call follow API when follow button is clicked
 */
public class FollowAnimationListener implements Animation.AnimationListener {

    public final MyShopArticleAdapter adapter;

    public final ArticleCardHolder cardHolder;

    /**
     * Index into adapter.articles. It is one less than position, because adapter row 0 is the
     * message row.
     */
    public final int itemIndex;

    /**
     * Adapter position of the card, used for notifyItemChanged.
     */
    public final int position;

    public FollowAnimationListener(MyShopArticleAdapter adapter, int position, int itemIndex, ArticleCardHolder cardHolder) {
        this.adapter = adapter;
        this.position = position;
        this.itemIndex = itemIndex;
        this.cardHolder = cardHolder;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // Redraws the card at once, so the bound views show the optimistic count and checked state
        // set before the animation.
        adapter.notifyItemChanged(position);

        if (adapter.isNetworkConnected()) {

            // The article is looked up again by itemIndex when each callback runs, so the request
            // and any later rollback act on whatever News object sits at that index then.
            adapter.followRequester.follow(adapter.articles.get(itemIndex).newsId,
                    new ApiCallback() {
                        @Override
                        public void onError(int entityId) {
                            w.W();

                            // フォロー状態を元に戻す
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reverses the +1 applied in FollowToggleTask; a count raised
                                    // from 41 to 42 goes back to 41. The 500 ms delay lets the
                                    // rollback appear after the card has redrawn.
                                    adapter.articles.get(itemIndex).followCount = adapter.articles.get(itemIndex).followCount - 1;
                                    adapter.articles.get(itemIndex).followed = false;
                                    MyShopArticleAdapter.setFollowButtonsEnabled(adapter, cardHolder, true);

                                    adapter.notifyItemChanged(position);
                                }
                            }, 500);
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // On success, the buttons are re-enabled but the local count and
                            // followed flag are left unchanged.
                            w.W();
                            MyShopArticleAdapter.setFollowButtonsEnabled(adapter, cardHolder, true);
                            // Only the success path notifies followListener, so listeners hear
                            // only of follows the server accepted.
                            adapter.followListener.onFollowStateChanged();
                        }

                        @Override
                        public void onFailure(String msg) {
                            w.W();
                            // エラー取得時の処理
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.articles.get(itemIndex).followCount = adapter.articles.get(itemIndex).followCount - 1;
                                    adapter.articles.get(itemIndex).followed = false;
                                    MyShopArticleAdapter.setFollowButtonsEnabled(adapter, cardHolder, true);

                                    adapter.notifyItemChanged(position);
                                }
                            }, 500);
                        }
                    });

        } else {
            adapter.notifyItemChanged(position);

            // The dialog, rollback and redraw wait 500 ms after the immediate redraw above, so the
            // card first shows the follow and then reverts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    new AlertDialog.Builder(adapter.context)
                            .setTitle(adapter.context.getString(R.string.network_error))
                            .setMessage(adapter.context.getString(R.string.network_error_description_retry))
                            .setPositiveButton(adapter.context.getString(R.string.positive_button_close_string), null)
                            .create()
                            .show();

                    // Same rollback as the error paths: one is taken off the count and followed is
                    // cleared, after the dialog is shown.
                    adapter.articles.get(itemIndex).followCount = adapter.articles.get(itemIndex).followCount - 1;
                    adapter.articles.get(itemIndex).followed = false;
                    MyShopArticleAdapter.setFollowButtonsEnabled(adapter, cardHolder, true);

                    adapter.notifyItemChanged(position);
                }
            }, 500);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
