/*
 * Runs when a follow button's animation ends on an article card: it rebinds the card, then, if the
 * network is up, calls the adapter's follow API with that article's newsId. Success only
 * re-enables the card's buttons and notifies the adapter's follow callback. Failure, error and the
 * offline path each wait 500 ms, subtract one from the article's followCount, clear followed,
 * re-enable the buttons and rebind the card, and the offline path also shows a network error
 * dialog. All state lives in the adapter: its articles list is reached by articleIndex and its
 * rows are rebound by adapter position.
 */
package app.myshop.article;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.animation.Animation;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.client.android.core.ui.card.holder.ArticleCardHolder;

import tw.com.mujipassport.android.app.R;

/**
 * Sends the follow request once the button animation finishes, and undoes the optimistic +1 if the
 * request cannot complete.
 */
public class StoreArticleFollowAnimationListener implements Animation.AnimationListener {
    /**
     * The holder, the adapter position and the index into adapter.articles are captured when the
     * listener is built. They are read again after the animation, the request and the delay, so
     * each callback acts on these captured values, not on whatever the card shows by then.
     */
    public final ArticleCardHolder holder;
    public final int position;
    public final int articleIndex;
    public final MyShopStoreArticleAdapter adapter;

    public StoreArticleFollowAnimationListener(MyShopStoreArticleAdapter adapter, int position, int articleIndex, ArticleCardHolder holder) {
        this.position = position;
        this.articleIndex = articleIndex;
        this.holder = holder;
        this.adapter = adapter;
    }

    /**
     * Only the animation's end matters; start and repeat do nothing.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Rebinds first so the card shows the raised count while the request runs.
        adapter.notifyItemChanged(position);

        if (this.adapter.isNetworkConnected()) {
            // The request goes out only after the animation, so the button's motion and the raised
            // count show before any network delay.
            adapter.followApi.follow(
                    adapter.articles.get(articleIndex).newsId,
                    new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            b.y.w.W();

                            // On success the local count already matches, so only the controls are
                            // re-enabled and the callback notified.
                            MyShopStoreArticleAdapter.setButtonsEnabled(adapter, holder, true);
                            // Only the success path notifies the follow-state callback; the
                            // failure, error and offline paths revert without it.
                            adapter.followSuccessCallback.onFollowStateChanged();
                        }

                        // Failure and error are handled alike. After 500 ms the +1 and the
                        // followed flag are reverted, the controls re-enabled and the card
                        // rebound.
                        @Override
                        public void onFailure(String s) {
                            b.y.w.W();

                            // アプリで保持している数値を修正した上でUIの表示を戻す
                            new Handler().postDelayed(new Runnable() {
                                // A Handler built with no arguments posts to the Looper of the
                                // thread that created it, and this Runnable runs there 500 ms
                                // later.
                                @Override
                                public void run() {
                                    // Subtracting one reverses the earlier raise, so a count shown
                                    // as 6 returns to 5.
                                    adapter.articles.get(articleIndex).followCount = adapter.articles.get(articleIndex).followCount - 1;
                                    adapter.articles.get(articleIndex).followed = false;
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
                                    adapter.articles.get(articleIndex).followCount = adapter.articles.get(articleIndex).followCount - 1;
                                    adapter.articles.get(articleIndex).followed = false;
                                    MyShopStoreArticleAdapter.setButtonsEnabled(adapter, holder, true);
                                    adapter.notifyItemChanged(position);
                                }
                            }, 500);
                        }
                    });
        } else {
            // Offline: the card is rebound. After 500 ms an error dialog is shown and the
            // optimistic follow reverted.
            adapter.notifyItemChanged(position);
            // 500ms後に元に戻す
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null listener on the positive button still lets that button close the
                    // dialog.
                    new AlertDialog.Builder(adapter.context)
                            .setTitle(adapter.context.getString(R.string.network_error))
                            .setMessage(adapter.context.getString(R.string.network_error_description_retry))
                            .setPositiveButton(adapter.context.getString(R.string.positive_button_close_string), null)
                            .create().show();

                    adapter.articles.get(articleIndex).followCount = adapter.articles.get(articleIndex).followCount - 1;
                    adapter.articles.get(articleIndex).followed = false;
                    MyShopStoreArticleAdapter.setButtonsEnabled(adapter, holder, true);
                    adapter.notifyItemChanged(position);}
            }, 500);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
