/*
 * Animator listener that shows the fragment's toast view when the animation starts and hides it
 * again, removing it from layout, when the animation ends or is cancelled.
 */
package app.myshop.article2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Handle animation listener for following toast
 */

public class FollowingToastListener extends AnimatorListenerAdapter {

    public final ShopInfoFragment fragment;

    public FollowingToastListener(ShopInfoFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        fragment.toastView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.toastView.setVisibility(View.GONE);
    }

    /**
     * A cancelled sequence also hides the toast, so no half-faded toast is left on screen.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        fragment.toastView.setVisibility(View.GONE);
    }
}
