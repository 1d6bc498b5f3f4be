/*
 * Each cell's content depends on the mode fixed at construction: the name comes from shopName in
 * CheckIn mode and from countryPrefName otherwise, and a null name marks a padding cell. A default
 * stamp is shown first and replaced by the remote image when the entry has one. Changing the mode
 * needs a new adapter.
 */
package f.a.a.a.e0.checkin;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.loyalty.model.ShopCheckin;
import app.shop.map.StampBookFragment;

import java.util.List;

import tw.com.mujipassport.android.app.R;

/**
 * The stamp book's grid: in CheckIn mode a check-in's stamp, shop and time; in Prefectures mode a
 * region's stamp and name. An entry without data (the padding the book adds) stays an empty cell.
 */
public class StampAdapter extends RecyclerView.Adapter<StampAdapter.StampViewHolder> {

    public final Context context;
    public final List<ShopCheckin> items;
    public final StampBookFragment.SortMode sortMode;

    public static class StampViewHolder extends RecyclerView.ViewHolder {
        public final ImageView stampImage;
        public final TextView stampName;
        public final TextView stampDate;

        public StampViewHolder(@NonNull View itemView) {
            super(itemView);
            stampImage = itemView.findViewById(R.id.stamp_image);
            stampName = itemView.findViewById(R.id.stamp_name);
            stampDate = itemView.findViewById(R.id.stamp_date);
        }
    }

    public StampAdapter(Context context, List<ShopCheckin> items, StampBookFragment.SortMode sortMode) {
        this.context = context;
        this.items = items;
        this.sortMode = sortMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public StampViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StampViewHolder(LayoutInflater.from(context).inflate(R.layout.stamp_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StampViewHolder holder, int position) {
        ShopCheckin item = items.get(position);
        boolean checkIn = StampBookFragment.SortMode.CheckIn.equals(sortMode);
        String name = checkIn ? item.shopName : item.countryPrefName;
        // INVISIBLE rather than GONE keeps a padding cell's space, so the grid's layout stays
        // aligned.
        holder.itemView.setVisibility(name == null ? View.INVISIBLE : View.VISIBLE);
        holder.stampName.setText(name);
        // Prefectures cells show no date, and the empty string clears any date left by a recycled
        // view.
        holder.stampDate.setText(checkIn ? item.checkinDatetime : "");
        // Set before the load so a recycled cell never shows the previous entry's stamp while
        // loading or when stampImg is empty.
        holder.stampImage.setImageResource(R.drawable.chk_stamp);
        if (!TextUtils.isEmpty(item.stampImg)) {
            // The "{size}" placeholder in the image URL is filled with 375 before loading.
            ImageLoader.loadImage(context, item.stampImg.replace("{size}", "375"), null, holder.stampImage, null, -1, -1, null, true);
        }
    }
}
