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

import net.velnebex.passport.android.model.shopping.MenuBanner;

import tw.com.mujipassport.android.app.R;

import app.image.ImageLoader;

/**
 * Shows menu banners with an optional title, an image loaded from imageUrl and an optional link.
 */
public class MenuBannerAdapter extends RecyclerView.Adapter {
    public Context context;
    public List<MenuBanner> banners;

    public ItemClickHandler listener;

    public MenuBannerAdapter(Context context, List<MenuBanner> banners, ItemClickHandler listener){
        this.context = context;
        this.banners = banners;
        this.listener = listener;
    }

    public static class MenuBannerViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView imageView;
        public ProgressBar progressBar;

        public MenuBannerViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.menu_area_title);
            imageView = itemView.findViewById(R.id.menu_area_image);
            progressBar = itemView.findViewById(R.id.menu_area_image_loading);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.menu_area_recycler, parent, false);
        return new MenuBannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuBannerViewHolder viewHolder = (MenuBannerViewHolder) holder;
        // Holders are recycled, so the spinner is shown again and the last image cleared on every
        // bind. The loader hides the spinner once the load ends, or at once for an empty imageUrl.
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.imageView.setImageDrawable(null);
        // An empty or null title clears the title view, which a recycled holder may still fill.
        if (!TextUtils.isEmpty(banners.get(position).title)) {
            viewHolder.titleView.setText(banners.get(position).title);
        } else {
            viewHolder.titleView.setText(null);
        }
        ImageView imageView = viewHolder.imageView;
        ProgressBar progressBar = viewHolder.progressBar;
        // The callback sets the image; the loader hides the progress bar.
        ImageLoader.loadImage(context, banners.get(position).imageUrl, null, imageView, progressBar, -1, -1, new BannerImageCallback(this, imageView, progressBar), true);
        // The banner title doubles as the image's accessibility label and may be null.
        viewHolder.imageView.setContentDescription(banners.get(position).title);
        // Only banners with a non-empty linkUrl get a click listener.
        if (!TextUtils.isEmpty(banners.get(position).linkUrl)) {
            viewHolder.imageView.setOnClickListener(new MenuBannerLinkClickListener(this, banners.get(position).linkUrl));
        } else {
            viewHolder.imageView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // banners must be non-null; an empty list shows nothing.
        return banners.size();
    }
}
