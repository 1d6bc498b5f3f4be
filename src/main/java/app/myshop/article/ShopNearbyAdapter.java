/*
 * Shows one row per shop: the shop name, a button that opens the shop URL when one is present, and
 * a horizontal nested RecyclerView of that shop's nearby infos. Every bind gives the inner list a
 * new LinearLayoutManager and a new NearbyInfoAdapter, so nothing from a recycled row's inner list
 * carries over. ShopUrlClickListener reads this adapter's context to start the web view.
 */
package app.myshop.article;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velnebex.passport.android.model.myshop.NearByInfoAllList;
import net.velnebex.passport.android.model.myshop.NearbyInfoAll;

import tw.com.mujipassport.android.app.R;

/**
 * Function of Adapter for shop nearby recycler view
 */
public class ShopNearbyAdapter extends RecyclerView.Adapter {

    public Context context;
    /**
     * Each entry supplies shopUrl, shopName and nearbyInfoList. The list size is the row count.
     */
    public List<NearByInfoAllList> infoList;

    /**
     * Holds the views of a shop with its nearby info list.
     */
    public static class ShopNearbyViewHolder extends RecyclerView.ViewHolder {

        public AppCompatButton urlButton;
        public TextView nameText;
        public RecyclerView nearbyRecycler;

        public ShopNearbyViewHolder(@NonNull View itemView) {
            super(itemView);
            this.urlButton = itemView.findViewById(R.id.shop_url_button);
            this.nameText = itemView.findViewById(R.id.shop_name_label);
            this.nearbyRecycler = itemView.findViewById(R.id.nearby_info_list_recycler);
        }
    }

    public ShopNearbyAdapter(Context context, List<NearByInfoAllList> nearByInfoList) {
        this.context = context;
        this.infoList = nearByInfoList;
    }

    @Override
    public int getItemCount() {
        return this.infoList.size();
    }

    @Override
    public ShopNearbyAdapter.ShopNearbyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.shop_nearby_info_recycler, parent, false);
        return new ShopNearbyAdapter.ShopNearbyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only creates ShopNearbyViewHolder.
        ShopNearbyAdapter.ShopNearbyViewHolder viewHolder = (ShopNearbyAdapter.ShopNearbyViewHolder) holder;

        // Only shops with a non-empty shopUrl get a listener on the button (a recycled row loses
        // its old one).
        if (!TextUtils.isEmpty(infoList.get(position).shopUrl)) {
            viewHolder.urlButton.setOnClickListener(new ShopUrlClickListener(
                    this,
                    infoList.get(position).shopUrl,
                    infoList.get(position).shopName));
        } else {
            viewHolder.urlButton.setOnClickListener(null);
        }
        viewHolder.nameText.setText(infoList.get(position).shopName);

        List<NearbyInfoAll> nearByInfo = infoList.get(position).nearbyInfoList;
        // With a fixed size, content changes in the inner list do not relayout the list itself.
        // Turning nested scrolling off keeps the inner list from dispatching nested scroll events
        // to its parent.
        viewHolder.nearbyRecycler.setHasFixedSize(true);
        viewHolder.nearbyRecycler.setNestedScrollingEnabled(false);
        // A new horizontal layout manager is created on every bind, because a reused holder's
        // RecyclerView gets a fresh manager for the new shop.
        viewHolder.nearbyRecycler.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false));
        // setAdapter already triggers a layout of the new adapter. The notifyDataSetChanged call
        // that follows requests a second full refresh of the same nearbyInfoList.
        viewHolder.nearbyRecycler.setAdapter(new NearbyInfoAdapter(context, nearByInfo));
        viewHolder.nearbyRecycler.getAdapter().notifyDataSetChanged();
    }

}
