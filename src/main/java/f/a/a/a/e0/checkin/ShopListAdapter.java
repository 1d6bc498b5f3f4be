/*
 * Rows are built from the Shop list the screen passes in, and each row's tap is routed to the
 * overridable onItemClick along with the shop bound to that row; the base onItemClick does
 * nothing. items can be replaced with a new list, after which the adapter must be notified.
 */
package f.a.a.a.e0.checkin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velnebex.passport.android.model.Shop;

import tw.com.mujipassport.android.app.R;

/**
 * The shop map's list: name, distance and address of each shop. A tap on a row goes to
 * onItemClick, which the screen overrides.
 */
public class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.ShopViewHolder> {

    public final Context context;
    public List<Shop> items;

    public static class ShopViewHolder extends RecyclerView.ViewHolder {
        public final TextView shopName;
        public final TextView shopDistance;
        public final TextView shopAddress;

        public ShopViewHolder(@NonNull View itemView) {
            super(itemView);
            shopName = itemView.findViewById(R.id.shop_name);
            shopDistance = itemView.findViewById(R.id.shop_distance);
            shopAddress = itemView.findViewById(R.id.shop_address);
        }
    }

    public ShopListAdapter(Context context, List<Shop> items) {
        this.context = context;
        this.items = items;
    }

    public void onItemClick(View view, int position, Shop shop) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ShopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ShopViewHolder(LayoutInflater.from(context).inflate(R.layout.shop_list_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ShopViewHolder holder, int position) {
        final Shop shop = items.get(position);
        holder.shopName.setText(shop.shopName);
        holder.shopDistance.setText(shop.distanceText);
        // Screen readers read the distance view's description instead of its text.
        holder.shopDistance.setContentDescription(shop.distanceDescription);
        holder.shopAddress.setText(shop.address);
        // A new listener is set on every bind, replacing the one left from the row's previous
        // shop.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time and can be NO_POSITION (-1) if the row has left
                // the list, while shop is the one bound to the row.
                onItemClick(v, holder.getAdapterPosition(), shop);
            }
        });
    }
}
