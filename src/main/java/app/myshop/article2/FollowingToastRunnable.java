/*
 * Runnable that sets the toast text and runs a fade-in, hold and fade-out alpha sequence on the
 * fragment's toast view; the attached listener shows the view at start and hides it at end.
 */
package app.myshop.article2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.text.TextUtils;

import tw.com.mujipassport.android.app.R;

/**
 * Handles display message following toast
 */

public class FollowingToastRunnable implements Runnable {

    public final ShopInfoFragment fragment;
    public final String message;

    public FollowingToastRunnable(ShopInfoFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void run() {
        // Does nothing once the fragment has no view, because the toast and message views belong
        // to that view.
        if (fragment.getView() != null) {
            // A null or empty message falls back to the default store following text.
            String displayMessage = TextUtils.isEmpty(this.message) ? this.fragment.getString(R.string.store_following_message) : this.message;
            fragment.messageView.setText(displayMessage);
            ObjectAnimator appearAnimator = ObjectAnimator.ofFloat(fragment.toastView, "alpha", 0f, 1f);
            appearAnimator.setDuration(100);

            // Animating alpha from 1 to 1 holds the toast fully visible for a second between the
            // fades.
            ObjectAnimator stickingAnimator = ObjectAnimator.ofFloat(fragment.toastView, "alpha", 1f, 1f);
            stickingAnimator.setDuration(1000);

            ObjectAnimator disappearAnimator = ObjectAnimator.ofFloat(fragment.toastView, "alpha", 1f, 0f);
            disappearAnimator.setDuration(200);

            AnimatorSet animationSeq = new AnimatorSet();
            // Played in order, the steps last 100 + 1000 + 200 = 1300 ms in total.
            animationSeq.playSequentially(appearAnimator, stickingAnimator, disappearAnimator);
            animationSeq.addListener(new FollowingToastListener(fragment));
            animationSeq.start();
        }
    }
}
