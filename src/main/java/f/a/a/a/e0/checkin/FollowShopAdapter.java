/*
 * Lists shops with their name, address and a follow toggle, and opens the shop URL when the row is
 * tapped. The toggle's checked state comes from favoriteFlag, and each tap goes to
 * FollowToggleClickListener. That listener reads the adapter's api, modalActivity, shops and host
 * fields. When domesticOnly is set, the toggle is hidden for shops whose countryCode is not "tw".
 */
package f.a.a.a.e0.checkin;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.model.Shop;

import app.api.FavoriteStoreRequest;

import tw.com.mujipassport.android.app.R;

public class FollowShopAdapter extends RecyclerView.Adapter {

    public Context context;
    // ModalActivity used to show progress image
    public ModalActivity modalActivity;
    public List<Shop> shops;
    /**
     * FollowToggleClickListener casts followHost to ShopSearchFragment.FollowShopCallback and
     * unfollowHost to UnfollowShopCallback.
     */
    public FollowShopHost followHost;
    public FollowStateHost unfollowHost;
    /**
     * Replaced on every bind, so every listener uses the instance from the most recent bind at
     * click time.
     */
    public FavoriteStoreRequest api;
    public boolean domesticOnly;
    /**
     * FollowShopWebClickListener casts this to set webViewOpened on the host fragment.
     */
    public FollowFragmentHost fragmentHost;

    public static class FollowShopViewHolder extends RecyclerView.ViewHolder {

        public ConstraintLayout container;
        public ToggleButton followToggle;
        public TextView shopNameText;
        public TextView shopAddressText;

        public FollowShopViewHolder(@NonNull View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.follow_shop);
            this.followToggle = itemView.findViewById(R.id.follow_button);
            this.shopNameText = itemView.findViewById(R.id.shop_name);
            this.shopAddressText = itemView.findViewById(R.id.shop_address);
        }
    }

    public FollowShopAdapter(Context context,
                             ModalActivity modalActivity,
                             List<Shop> list,
                             FollowShopHost followHost,
                             FollowStateHost unfollowHost,
                             boolean domesticOnly,
                             FollowFragmentHost fragmentHost) {
        this.context = context;
        this.modalActivity = modalActivity;
        this.shops = list;
        this.followHost = followHost;
        this.unfollowHost = unfollowHost;
        this.domesticOnly = domesticOnly;
        this.fragmentHost = fragmentHost;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @Override
    public FollowShopAdapter.FollowShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.follow_shop_recycler, parent, false);
        return new FollowShopAdapter.FollowShopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        FollowShopAdapter.FollowShopViewHolder viewHolder = (FollowShopAdapter.FollowShopViewHolder) holder;

        // Rows without a URL clear any listener left on a recycled view.
        if (!TextUtils.isEmpty(shops.get(position).url)) {
            viewHolder.container.setOnClickListener(
                    new FollowShopWebClickListener(this, position));
        } else {
            viewHolder.container.setOnClickListener(null);
        }

        viewHolder.shopNameText.setText(shops.get(position).shopName);
        viewHolder.shopNameText.setContentDescription(shops.get(position).shopName);

        viewHolder.shopAddressText.setText(shops.get(position).address);
        viewHolder.shopAddressText.setContentDescription(shops.get(position).address);

        // for overseas shops, change follow toggle button visibility to invisible
        if (domesticOnly) {
            // countryCode must be non-null here or toLowerCase throws. When domesticOnly is false
            // this block is skipped and the toggle's visibility is left unchanged.
            if (!"tw".equals(shops.get(position).countryCode.toLowerCase())) {
                viewHolder.followToggle.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.followToggle.setVisibility(View.VISIBLE);
            }
        }

        // check if the shops are already followed
        if ("1".equals(shops.get(position).favoriteFlag)) {
            viewHolder.followToggle.setChecked(true);
        } else {
            viewHolder.followToggle.setChecked(false);
        }

        // call follow toggle method
        api = new FavoriteStoreRequest(context);
        // The listener captures the holder and position and reads the toggle after the click has
        // already flipped it.
        viewHolder.followToggle.setOnClickListener(new FollowToggleClickListener(
                this, viewHolder, position
        ));
    }

    public interface FollowFragmentHost {

    }
}
