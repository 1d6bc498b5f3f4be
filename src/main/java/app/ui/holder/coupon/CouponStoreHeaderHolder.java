/*
 * Holds the views of one store-group row, found once in the constructor so that a binder can reuse
 * them on every bind.
 */
package app.ui.holder.coupon;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.mujipassport.android.app.R;

/**
 * One store group of the coupon list (layout global_coupon_card_recycler): its header button that
 * opens and closes the group, and the group's cards.
 */
public class CouponStoreHeaderHolder extends RecyclerView.ViewHolder {

    /** The spoken name of the group, put before its open/close state. */
    public String areaLabel;
    public final Button toggleButton;
    public final View couponArea;
    /**
     * A nested list inside the row that holds the group's coupon cards.
     */
    public final RecyclerView couponRecycler;

    /**
     * areaLabel is not set here; it stays null until a binder assigns it.
     */
    public CouponStoreHeaderHolder(View itemView) {
        super(itemView);
        toggleButton = (Button) itemView.findViewById(R.id.coupon_store_toggle_button);
        couponArea = itemView.findViewById(R.id.coupon_store_area);
        couponRecycler = (RecyclerView) itemView.findViewById(R.id.coupon_store_recycler);
    }
}
