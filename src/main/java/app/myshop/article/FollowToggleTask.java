/*
 * Carries out the follow or unfollow asked for by a tap on a card's follow area, for whichever
 * adapter the FollowClickListener carries. It disables the card's follow views, vibrates for 200
 * ms, then reads the toggle: checked means follow, unchecked means unfollow. Both paths change the
 * count and followed flag first and redraw later. Following plays a 500 ms scale animation whose
 * listener sends the request. Unfollowing sends the request at once, or when offline posts the
 * network error handling for 500 ms later. The result handlers re-enable the views and roll back
 * on failure.
 */
package app.myshop.article;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import common.support.text.builder.LicenseTextBuilder;
import app.client.android.core.ui.card.holder.ArticleCardHolder;

import tw.com.mujipassport.android.app.R;

/**
 * follow / unfollow の状態切り替えと結果処理までのシーケンスを担う
 */
public class FollowToggleTask implements Runnable {

    public final FollowClickListener clickListener;

    public final View clickedView;

    /**
     * clickedView is the follow area that was tapped. The article holder is taken from the click
     * listener.
     */
    public FollowToggleTask(FollowClickListener clickListener, View clickedView) {
        this.clickListener = clickListener;
        this.clickedView = clickedView;
    }

    @Override
    public void run() {
        // A listener built for the store adapter has adapter set to null, so that case must branch
        // off before any MyShopArticleAdapter field is read.
        if (clickListener.storeAdapter != null) {
            runForStoreAdapter();
            return;
        }

        MyShopArticleAdapter adapter = clickListener.adapter;
        ArticleCardHolder cardHolder = clickListener.cardHolder;
        int position = clickListener.position;
        int index =  clickListener.index;

        // The views stay disabled until a result handler re-enables them, so a second tap cannot
        // start another request in the meantime.
        MyShopArticleAdapter.setFollowButtonsEnabled(adapter, cardHolder, false);

        Vibrator vib = (Vibrator) adapter.context.getSystemService(Service.VIBRATOR_SERVICE);
        // A 200 ms pulse at the default strength.
        vib.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));

        if (cardHolder.followToggle.isChecked()) {

            // follow処理
            adapter.articles.get(index).followCount = LicenseTextBuilder.adjustCount(adapter.articles.get(index).followCount, 1);
            adapter.articles.get(index).followed = true;

            // Grows the follow area from 1x to 2.5x in both directions around a pivot at 60% of
            // its own width and height. With fillAfter false, the area returns to normal size when
            // the animation is done.
            ScaleAnimation anim = new ScaleAnimation(1.0f, 2.5f, 1.0f, 2.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.6f, ScaleAnimation.RELATIVE_TO_SELF, 0.6f);

            anim.setDuration(500);
            anim.setRepeatCount(0);
            anim.setFillAfter(false);

            // The follow request is sent from this listener when the animation ends, not here.
            anim.setAnimationListener(new FollowAnimationListener(adapter, position, index, cardHolder));

            cardHolder.followArea.startAnimation(anim);

            // Set now because the card is not redrawn until the animation ends.
            cardHolder.followToggle.setContentDescription(adapter.context.getString(R.string.accessibility_my_shop_tab_card_follower_icon_on));

        } else {
            // unfollow処理

            adapter.articles.get(index).followCount = LicenseTextBuilder.adjustCount(adapter.articles.get(index).followCount, -1);
            adapter.articles.get(index).followed = false;

            cardHolder.followToggle.setContentDescription(adapter.context.getString(R.string.accessibility_my_shop_tab_card_follower_icon_off));
            // The card is redrawn 300 ms later with the lowered count, whether or not the request
            // can be sent.
            new Handler().postDelayed(new RefreshItemTask(adapter, position), 300);

            if (adapter.isNetworkConnected()) {

                // FollowResultCallback restores the count and followed flag if the request fails.
                adapter.followRequester.unfollow(adapter.articles.get(index).newsId,
                        new FollowResultCallback(adapter, cardHolder, index, position));

            } else {
                // Offline, NetworkErrorTask shows the error dialog after 500 ms and restores the
                // follow state.
                new Handler().postDelayed(
                        new NetworkErrorTask(adapter, index, cardHolder, position),
                        500);
            }
        }

    }

    /**
     * The same toggle on a store article adapter's card.
     */
    public void runForStoreAdapter() {
        // Same sequence as run, but with the store adapter's own helpers and request object. The
        // count changes by plain + 1 and - 1 instead of through LicenseTextBuilder.adjustCount.
        final MyShopStoreArticleAdapter adapter = clickListener.storeAdapter;
        final ArticleCardHolder cardHolder = clickListener.cardHolder;
        final int position = clickListener.position;
        // For the store adapter, the listener's index is used directly as the index into its
        // articles list.
        final int menuId = clickListener.index;

        MyShopStoreArticleAdapter.setButtonsEnabled(adapter, cardHolder, false);

        Vibrator vibrator = (Vibrator) adapter.context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        if(cardHolder.followToggle.isChecked()) {
            // Optimistic increment. The follow request is only sent when the 500 ms scale
            // animation ends, in StoreArticleFollowAnimationListener.
            adapter.articles.get(menuId).followCount = adapter.articles.get(menuId).followCount + 1;
            adapter.articles.get(menuId).followed = true;

            ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 2.5f, 1.0f, 2.5f,
                    Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.6f);
            scaleAnim.setDuration(500);
            scaleAnim.setRepeatCount(0);
            scaleAnim.setFillAfter(false);
            scaleAnim.setAnimationListener(new StoreArticleFollowAnimationListener(adapter, position, menuId, cardHolder));
            cardHolder.followArea.startAnimation(scaleAnim);
            cardHolder.followToggle.setContentDescription(
                    adapter.context.getString(
                            R.string.accessibility_my_shop_tab_card_follower_icon_on) );

        } else {
            adapter.articles.get(menuId).followCount = adapter.articles.get(menuId).followCount + -1;
            adapter.articles.get(menuId).followed = false;
            cardHolder.followToggle.setContentDescription(
                    adapter.context.getString(
                            R.string.accessibility_my_shop_tab_card_follower_icon_off) );

            // 個別のアイテムの更新
            new Handler().postDelayed(new NotifyItemRunnable(adapter, position), 300);

            // Online, the unfollow is sent now. Offline, FollowFailureRunnable is posted with the
            // same arguments for 500 ms later.
            if(adapter.isNetworkConnected()) {
                adapter.followApi.unfollow(
                        adapter.articles.get(menuId).newsId,
                        new FollowRequestCallback(adapter, cardHolder, menuId, position)
                );
            } else {
                new Handler().postDelayed(new FollowFailureRunnable(adapter, menuId, cardHolder, position), 500);
            }
        }
    }
}
