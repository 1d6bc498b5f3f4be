/*
 * Backs a RecyclerView of MenuBanner items, used for free editor banners and, through
 * CategoryAdapter, for category articles. Each bind sets the title and hides it when empty, uses
 * the title as the image's content description, and loads the image with the holder's progress
 * bar. It attaches an ArticleLinkClickListener to the image only, not to the whole row as
 * FeatureAreaAdapter does.
 */
package app.shopping.listing;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.image.ImageLoader;
import net.velnebex.passport.android.model.shopping.MenuBanner;

import tw.com.mujipassport.android.app.R;

/**
 * Lists the banners of a free editor area, or the articles of a category: an image, with the
 * title under it when there is one. A banner with a linkUrl opens it when tapped.
 */
public class FreeEditerAreaAdapter extends RecyclerView.Adapter {
    public Context context;
    public List<MenuBanner> banners;
    public ItemClickHandler listener;

    public FreeEditerAreaAdapter(Context context, List<MenuBanner> banners, ItemClickHandler listener) {
        this.context = context;
        this.banners = banners;
        this.listener = listener;
    }

    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ProgressBar progressBar;
        public TextView titleView;

        public BannerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.menu_area_image);
            progressBar = itemView.findViewById(R.id.menu_area_image_loading);
            titleView = itemView.findViewById(R.id.menu_area_title);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BannerViewHolder(LayoutInflater.from(context).inflate(R.layout.menu_area_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder makes only BannerViewHolder, so this cast always holds.
        BannerViewHolder viewHolder = (BannerViewHolder) holder;
        MenuBanner banner = banners.get(position);
        viewHolder.titleView.setText(banner.title);
        // Visibility is set on every bind, both ways, because a recycled holder may have hidden
        // the title for an earlier banner.
        viewHolder.titleView.setVisibility(TextUtils.isEmpty(banner.title) ? View.GONE : View.VISIBLE);
        viewHolder.imageView.setContentDescription(banner.title);
        ImageLoader.loadImage(context, banner.imageUrl, null, viewHolder.imageView, viewHolder.progressBar, -1, -1, null, true);
        // Null is set explicitly when linkUrl is empty, so a recycled image does not keep the
        // previous banner's listener. A fresh listener is created on each bind, bound to this
        // position's banner.
        viewHolder.imageView.setOnClickListener(TextUtils.isEmpty(banner.linkUrl) ? null : new ArticleLinkClickListener(context, listener, banner));
    }

    @Override
    public int getItemCount() {
        // The row count follows the list given to the constructor, so changes to that list show
        // only after the adapter is notified.
        return banners.size();
    }
}
