/*
 * Binds each Shop to a row with its name, address and a toggle, and records toggle changes in
 * selectionMap keyed by shop code, so a choice survives row recycling. Every bind reads the
 * checked state back from the map. Shops that share a code share one map entry, so toggling one
 * row changes the other too.
 */
package app.shop.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.velnebex.passport.android.model.Shop;

import tw.com.mujipassport.android.app.R;

/**
 * The shops offered to follow at the first store choice: each row shows the shop's name and
 * address and a toggle that selects it. selectionMap keeps each shop code's choice, in list order,
 * none selected at first.
 */
public class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.ViewHolder> {

    public final Context context;
    public final List<Shop> shops;
    public final Map<String, Boolean> selectionMap = new LinkedHashMap<>();

    public ShopListAdapter(Context context, List<Shop> shops) {
        this.context = context;
        this.shops = shops;
        // The map is filled only here. A shop added to the list later has no entry, and
        // Boolean.TRUE.equals then treats the missing entry as unchecked.
        for (Shop shop : shops) {
            selectionMap.put(shop.shopCode, false);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.follow_shop_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Shop shop = shops.get(position);
        holder.name.setText(shop.shopName);
        holder.address.setText(shop.address);
        // The recycled holder's old listener is removed first. Otherwise setChecked below would
        // fire it and write this row's state under the previous shop's code.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(Boolean.TRUE.equals(selectionMap.get(shop.shopCode)));
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The listener captures the shop bound now and is replaced on the next bind, so it
                // always updates the row's current shop.
                selectionMap.put(shop.shopCode, checked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView address;
        public final ToggleButton toggle;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.shop_name);
            address = itemView.findViewById(R.id.shop_address);
            toggle = itemView.findViewById(R.id.follow_button);
        }
    }
}
