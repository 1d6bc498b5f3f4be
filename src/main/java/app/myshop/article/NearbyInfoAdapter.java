/*
 * Binds a list of NearbyInfoAll items into RecyclerView cards, each showing an image loaded
 * through ImageLoader, a subtitle, a title and a distance label, and opening a link on tap when
 * the item has one. The list is stored by reference, not copied. Its size is the item count, and
 * every bind reads from it by position. ShopNearbyAdapter builds one of these for each shop row
 * and passes in that shop's nearbyInfoList.
 */
package app.myshop.article;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velnebex.passport.android.model.myshop.NearbyInfoAll;

import tw.com.mujipassport.android.app.R;

import app.image.ImageLoader;

public class NearbyInfoAdapter extends RecyclerView.Adapter {

    public Context context;
    /**
     * A null list makes getItemCount throw NullPointerException. An empty list shows no cards.
     */
    public List<NearbyInfoAll> nearbyInfos;

    /**
     * Holds the views of a nearby info card.
     */
    public static class NearbyInfoViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public ProgressBar loadingBar;
        public TextView subTitleText;
        public TextView titleText;
        public TextView distanceText;
        public ConstraintLayout cardLayout;

        public NearbyInfoViewHolder(@NonNull View itemView) {
            super(itemView);
            // The views are looked up once per holder, so binds only assign values. An id missing
            // from nearby_info_recycler leaves its field null.
            this.imageView = itemView.findViewById(R.id.nearby_info_image);
            this.loadingBar = itemView.findViewById(R.id.nearby_info_image_loading);
            this.subTitleText = itemView.findViewById(R.id.nearby_info_sub_title);
            this.titleText = itemView.findViewById(R.id.nearby_info_title);
            this.distanceText = itemView.findViewById(R.id.nearby_info_distance);
            this.cardLayout = itemView.findViewById(R.id.nearby_info_card);
        }
    }

    public NearbyInfoAdapter(Context context, List<NearbyInfoAll> nearbyInfos) {
        this.context = context;
        this.nearbyInfos = nearbyInfos;
    }

    @Override
    public int getItemCount() {
        return this.nearbyInfos.size();
    }

    @Override
    public NearbyInfoAdapter.NearbyInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself, while the parent
        // still supplies layout params.
        View view = LayoutInflater.from(this.context).inflate(R.layout.nearby_info_recycler, parent, false);
        return new NearbyInfoAdapter.NearbyInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever creates NearbyInfoViewHolder.
        NearbyInfoAdapter.NearbyInfoViewHolder viewHolder = (NearbyInfoAdapter.NearbyInfoViewHolder) holder;

        // Visibility is set again on every bind because a reused holder keeps whatever state its
        // previous item left behind.
        viewHolder.imageView.setVisibility(View.VISIBLE);
        // The image URL is loaded with null for the placeholder arguments and -1 for both sizes.
        // CardImageCallback receives this adapter, the image view and its loading bar.
        ImageLoader.loadImage(
                context,
                nearbyInfos.get(position).imageUrl,
                null,
                viewHolder.imageView,
                null,
                -1,
                -1,
                new CardImageCallback(this, viewHolder.imageView, viewHolder.loadingBar),
                true);
        viewHolder.subTitleText.setText(nearbyInfos.get(position).subTitle);
        viewHolder.titleText.setText(nearbyInfos.get(position).title);
        // The distance is formatted with the default locale's grouping separator, so 12345 becomes
        // "12,345" in an English locale before it goes into the distance string. %,d needs an
        // integral value, and any other type throws IllegalFormatConversionException.
        viewHolder.distanceText.setText(context.getString(R.string.myshop_nearby_info_list_distance,
                String.format("%,d", nearbyInfos.get(position).distance)));
        // Only cards with a non-empty linkUrl get a click listener (a recycled card loses its old
        // one). A tap opens that link with the card title.
        if (!TextUtils.isEmpty(nearbyInfos.get(position).linkUrl)) {
            // The link and title are captured at bind time, so a tap acts on the item this card
            // was last bound to.
            viewHolder.cardLayout.setOnClickListener(new WebLinkClickListener(
                    this,
                    nearbyInfos.get(position).linkUrl,
                    nearbyInfos.get(position).title));
        } else {
            viewHolder.cardLayout.setOnClickListener(null);
        }
    }
}
