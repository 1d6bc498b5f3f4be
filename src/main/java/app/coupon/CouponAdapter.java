/*
 * Fills an outer list whose first row shows a coupon count and whose later rows are card sections,
 * each holding its own nested list of gifts. Each list in groups is one row. For card rows, the
 * first gift's usePlace picks the header text, its spoken label and whether the section starts
 * collapsed. Each bind attaches a CouponAreaToggleListener, which reads back this adapter's
 * context and the holder's areaLabel, and sets a fresh CouponCardAdapter on the inner list,
 * passing displayWidth on. The constructor sets the fields, and those helpers read them.
 */
package app.coupon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.loyalty.model.Gift;
import app.ui.type.coupon.CouponViewType;
import app.ui.holder.coupon.CouponCountHolder;
import app.ui.holder.coupon.CouponStoreHeaderHolder;

import java.util.List;

import tw.com.mujipassport.android.app.R;

public class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Also read by CouponAreaToggleListener for its accessibility strings, and handed to each
     * nested CouponCardAdapter.
     */
    public Context context;

    /**
     * One list of gifts per row: the list at index 0 backs the count row, and each later list is
     * one card section whose first gift decides its header.
     */
    public List<List<Gift>> groups;

    /**
     * Not used here; passed unchanged to every CouponCardAdapter built in onBindViewHolder.
     */
    public int displayWidth;

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the count row and every other position a card section, so the count
        // row's list is counted in getItemCount.
        return (position == 0 ? CouponViewType.COUNT : CouponViewType.CARD).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Stays null if viewType matches neither type; getItemViewType only yields these two.
        RecyclerView.ViewHolder holder = null;
        View itemView;

        if (CouponViewType.COUNT.getViewType() == viewType) {
            itemView = inflater.inflate(R.layout.global_coupon_count_area, parent, false);
            holder = new CouponCountHolder(itemView);
        } else if (CouponViewType.CARD.getViewType() == viewType) {
            itemView = inflater.inflate(R.layout.global_coupon_card_recycler, parent, false);
            holder = new CouponStoreHeaderHolder(itemView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewType = holder.getItemViewType();

        if (CouponViewType.COUNT.getViewType() == viewType) {
            CouponCountHolder countHolder = (CouponCountHolder) holder;
            // The shown number is the size of the list at index 0 minus one; e.g. a list of 4
            // gifts shows 3, and the accessibility text below uses the same number.
            countHolder.countText.setText(context.getString(R.string.coupon_count, groups.get(position).size() - 1));
            countHolder.countText.setContentDescription(context.getString(R.string.accessibility_coupon_count, groups.get(position).size() - 1));
            countHolder.countArea.setVisibility(View.VISIBLE);
        } else if (CouponViewType.CARD.getViewType() == viewType) {
            CouponStoreHeaderHolder storeHeaderHolder = (CouponStoreHeaderHolder) holder;

            String areaText;

            // The group's first gift picks the header text and its spoken label, so each card
            // group must be non-empty and its first usePlace non-null, or this line throws. The
            // default case leaves areaLabel as the holder last had it.
            switch (groups.get(position).get(0).usePlace) {
                case "0":
                    areaText = context.getString(R.string.coupon_available_label);
                    storeHeaderHolder.areaLabel = context.getString(R.string.accessibility_coupon_available_label);
                    break;
                case "1":
                    areaText = context.getString(R.string.coupon_online_store_list_label);
                    storeHeaderHolder.areaLabel = context.getString(R.string.accessibility_coupon_online_store_list_label);
                    break;
                case "2":
                    areaText = context.getString(R.string.coupon_store_real_list_label);
                    storeHeaderHolder.areaLabel = context.getString(R.string.accessibility_coupon_store_real_list_label);
                    break;
                default:
                    areaText = "";
                    break;
            }

            storeHeaderHolder.toggleButton.setText(areaText);
            ViewCompat.setAccessibilityHeading(storeHeaderHolder.toggleButton, true);
            // Only usePlace "1" groups are collapsed on bind. The others are expanded, whatever the
            // holder showed on its last bind.
            if ("1".equals(groups.get(position).get(0).usePlace)) {
                // These three settings must match the collapsed branch of
                // CouponAreaToggleListener, which chooses its action from couponArea's visibility
                // alone.
                storeHeaderHolder.couponArea.setVisibility(View.GONE);
                storeHeaderHolder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
                storeHeaderHolder.toggleButton.setContentDescription(storeHeaderHolder.areaLabel + ", " + context.getString(R.string.accessibility_coupon_area_open));
            } else {
                storeHeaderHolder.couponArea.setVisibility(View.VISIBLE);
                storeHeaderHolder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_rotation, 0);
                storeHeaderHolder.toggleButton.setContentDescription(storeHeaderHolder.areaLabel + ", " + context.getString(R.string.accessibility_coupon_area_close));
            }

            // A new listener replaces the previous one on every bind and is tied to this holder.
            storeHeaderHolder.toggleButton.setOnClickListener(new CouponAreaToggleListener(this, storeHeaderHolder));

            storeHeaderHolder.couponRecycler.setHasFixedSize(true);
            // The inner list does not take part in nested scrolling with the outer list.
            storeHeaderHolder.couponRecycler.setNestedScrollingEnabled(false);
            LinearLayoutManager couponLayoutManager = new LinearLayoutManager(context);
            storeHeaderHolder.couponRecycler.setLayoutManager(couponLayoutManager);
            // A fresh nested adapter is built for this group on every bind. displayWidth is
            // passed on, and the image callback uses it as the display width.
            storeHeaderHolder.couponRecycler.setAdapter(new CouponCardAdapter(context, groups.get(position), displayWidth));
            storeHeaderHolder.couponRecycler.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Keeps the given list by reference, so changes to it show when rows are bound again.
     */
    public CouponAdapter(Context context, List<List<Gift>> groups , int displayWidth) {
        this.context = context;
        this.groups = groups;
        this.displayWidth = displayWidth;
    }

}
