/*
 * A Runnable, posted by CouponListFragment, that scrolls the held layout manager to the fragment's
 * static scrollPosition and scrollOffset as they stand when it runs.
 */
package app.coupon.view;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ScrollRestoreTask implements Runnable {
    public final LinearLayoutManager layoutManager;

    public ScrollRestoreTask(CouponListFragment fragment, LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void run() {
        layoutManager.scrollToPositionWithOffset(CouponListFragment.scrollPosition, CouponListFragment.scrollOffset);
    }
}
