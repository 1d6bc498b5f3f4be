/*
 * Holds the count row's container and its text view, looked up once when the holder is made, so
 * binding can set them without searching the layout again.
 */
package app.ui.holder.coupon;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.mujipassport.android.app.R;

/**
 * The coupon list's count row (layout global_coupon_count_area).
 */
public class CouponCountHolder extends RecyclerView.ViewHolder {

    public final View countArea;
    public final TextView countText;

    public CouponCountHolder(View itemView) {
        super(itemView);
        countArea = itemView.findViewById(R.id.coupon_count_area);
        countText = (TextView) itemView.findViewById(R.id.coupon_count_text);
    }
}
