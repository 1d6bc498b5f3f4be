package app.myshop.article;

import android.content.Context;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import app.client.android.core.ui.card.holder.ArticleCardHolder;

import tw.com.mujipassport.android.app.R;

/**
 * Applies a follow or unfollow to the local article at once, then confirms it with the server.
 * Every failure path undoes the local change.
 */
public class FollowToggleTask implements Runnable {
    public final FollowClickListener clickListener;
    public final View view;

    public FollowToggleTask(FollowClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public void run() {
        FollowClickListener clickListener = this.clickListener;

        final MyShopArticleAdapter2 adapter = clickListener.adapter;
        final ArticleCardHolder cardHolder = clickListener.holder;
        final int position = clickListener.position;
        final int menuId = clickListener.index;

        // Disabled first so repeated taps cannot start overlapping requests.
        MyShopArticleAdapter2.setButtonsEnabled(adapter, cardHolder, false);

        Vibrator vibrator = (Vibrator) adapter.context.getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect needs API level 26 or higher.
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        // Checked means the user asked to follow.
        if(cardHolder.followToggle.isChecked()) {
            // Optimistic increment. The follow request is only sent when the 500 ms scale
            // animation ends, in FollowAnimationListener2.
            adapter.articles.get(menuId).followCount = adapter.articles.get(menuId).followCount + 1;
            adapter.articles.get(menuId).followed = true;

            ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 2.5f, 1.0f, 2.5f,
                    Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.6f);
            scaleAnim.setDuration(500);
            scaleAnim.setRepeatCount(0);
            scaleAnim.setFillAfter(false);
            scaleAnim.setAnimationListener(new FollowAnimationListener2(adapter, position, menuId, cardHolder));
            cardHolder.followArea.startAnimation(scaleAnim);
            cardHolder.followToggle.setContentDescription(
                    adapter.context.getString(
                            R.string.accessibility_my_shop_tab_card_follower_icon_on) );

        } else {
            // Optimistic decrement. The card is rebound after 300 ms to show the new count.
            adapter.articles.get(menuId).followCount = adapter.articles.get(menuId).followCount + -1;
            adapter.articles.get(menuId).followed = false;
            cardHolder.followToggle.setContentDescription(
                    adapter.context.getString(
                            R.string.accessibility_my_shop_tab_card_follower_icon_off) );

            // 個別のアイテムの更新
            new Handler().postDelayed(new NotifyItemRunnable(adapter, position), 300);

            if(adapter.isNetworkConnected()) {
                adapter.followApi.unfollow(
                        adapter.articles.get(menuId).newsId,
                        new FollowRequestCallback(adapter, cardHolder, menuId, position)
                );
            } else {
                // Offline: after 500 ms a dialog is shown and the decrement is reversed.
                new Handler().postDelayed(new FollowFailureRunnable(adapter, menuId, cardHolder, position), 500);
            }
        }
    }
}
