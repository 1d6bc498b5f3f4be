/*
 * Flips one card section between collapsed and expanded on each click. It chooses the branch from
 * couponArea's current visibility, so toggling starts from the state set in
 * CouponAdapter.onBindViewHolder.
 */
package app.coupon;

import android.view.View;

import app.ui.SafeClickListener;
import app.ui.holder.coupon.CouponStoreHeaderHolder;

import tw.com.mujipassport.android.app.R;

public class CouponAreaToggleListener extends SafeClickListener {

    public final CouponStoreHeaderHolder holder;
    public final CouponAdapter adapter;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (holder.couponArea.getVisibility() == View.VISIBLE) {
            holder.couponArea.setVisibility(View.GONE);
            holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
            // The spoken description joins the holder's areaLabel with the action the next click
            // would take, with the string read through the adapter's context.
            holder.toggleButton.setContentDescription(holder.areaLabel + ", " + adapter.context.getString(R.string.accessibility_coupon_area_open));
        } else {
            holder.couponArea.setVisibility(View.VISIBLE);
            holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_rotation, 0);
            holder.toggleButton.setContentDescription(holder.areaLabel + ", " + adapter.context.getString(R.string.accessibility_coupon_area_close));
        }
    }

    public CouponAreaToggleListener(CouponAdapter adapter, CouponStoreHeaderHolder holder) {
        super();
        this.adapter = adapter;
        this.holder = holder;
    }

}
