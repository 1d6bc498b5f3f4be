/*
 * Shows a list with no coupons. getItemViewType makes position 0 a COUNT row and every later
 * position a CARD row. onCreateViewHolder inflates the count layout or the empty-message layout
 * for those types, and onBindViewHolder fills only the count holder. The Gift list is used only
 * for its size, so its elements are never read.
 */
package app.screen.coupon.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.loyalty.model.Gift;
import app.ui.holder.coupon.CouponCountHolder;
import app.ui.type.coupon.CouponViewType;

import java.util.List;

import tw.com.mujipassport.android.app.R;

/**
 * The coupon list when the member has none: row 0 is the count row showing 0, every later row
 * (CouponListFragment adds one placeholder) the "no coupons" message.
 */
public class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;

    public final List<Gift> items;

    public CouponAdapter(Context context, List<Gift> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With three items the positions give COUNT, CARD, CARD; an empty list gives no rows at
        // all, not even the count row.
        return (position == 0 ? CouponViewType.COUNT : CouponViewType.CARD).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (CouponViewType.COUNT.getViewType() == viewType) {
            return new CouponCountHolder(inflater.inflate(R.layout.global_coupon_count_area, parent, false));
        }
        // The empty-message row needs no binding, so an anonymous holder with no fields of its own
        // is enough.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.coupon_empty_area, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CouponCountHolder) {
            CouponCountHolder countHolder = (CouponCountHolder) holder;
            // The count is fixed at 0 rather than taken from items, so both the text and its
            // spoken description always say zero.
            countHolder.countText.setText(context.getString(R.string.coupon_count, 0));
            countHolder.countText.setContentDescription(context.getString(R.string.accessibility_coupon_count, 0));
            countHolder.countArea.setVisibility(View.VISIBLE);
        }
    }
}
