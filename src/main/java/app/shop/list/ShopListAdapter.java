package app.shop.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velnebex.passport.android.model.Shop;

import tw.com.mujipassport.android.app.R;

/**
 * Shops to choose from, each with a check box. selectionMap holds each shop code's checked state.
 */
public class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.SelectViewHolder> {

    public final Context context;
    public final List<Shop> shops;
    public final Map<String, Boolean> selectionMap = new HashMap<>();

    public static class SelectViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox select;
        public final TextView shopName;
        public final TextView shopAddress;

        public SelectViewHolder(@NonNull View itemView) {
            super(itemView);
            select = itemView.findViewById(R.id.shop_select);
            shopName = itemView.findViewById(R.id.shop_name);
            shopAddress = itemView.findViewById(R.id.shop_address);
        }
    }

    public ShopListAdapter(Context context, List<Shop> shops) {
        this.context = context;
        this.shops = shops;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @NonNull
    @Override
    public SelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SelectViewHolder(LayoutInflater.from(context).inflate(R.layout.shop_select_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SelectViewHolder holder, int position) {
        final Shop shop = shops.get(position);
        holder.shopName.setText(shop.shopName);
        holder.shopAddress.setText(shop.address);
        holder.select.setOnCheckedChangeListener(null);
        holder.select.setChecked(Boolean.TRUE.equals(selectionMap.get(shop.shopCode)));
        holder.select.setContentDescription(shop.shopName);
        holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                selectionMap.put(shop.shopCode, checked);
            }
        });
    }
}
