/*
 * Binds each followed shop's name into a row. The list is held by reference, so changes to it show
 * only after the adapter is notified.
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

import net.velnebex.passport.android.model.FavoriteStore;

import tw.com.mujipassport.android.app.R;

/**
 * The followed shops, by name, in the shop search's horizontal list.
 */
public class FavoriteStoreAdapter extends RecyclerView.Adapter<FavoriteStoreAdapter.StoreViewHolder> {

    public final Context context;
    public final List<FavoriteStore> stores;

    public static class StoreViewHolder extends RecyclerView.ViewHolder {
        public final TextView shopName;

        public StoreViewHolder(@NonNull View itemView) {
            super(itemView);
            shopName = itemView.findViewById(R.id.shop_name);
        }
    }

    public FavoriteStoreAdapter(Context context, List<FavoriteStore> stores) {
        this.context = context;
        this.stores = stores;
    }

    @Override
    public int getItemCount() {
        return stores.size();
    }

    @NonNull
    @Override
    public StoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent still
        // supplies the layout parameters.
        return new StoreViewHolder(LayoutInflater.from(context).inflate(R.layout.favorite_store_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StoreViewHolder holder, int position) {
        // Rows are recycled, so every bind overwrites the name. stores must not be null, because
        // getItemCount reads its size.
        holder.shopName.setText(stores.get(position).name);
    }
}
