/*
 * RecyclerView adapter for search-result product cards: each bind fills the image, category and
 * title from one SearchResultProductList item. Cards with a link URL get a
 * SearchResultClickListener that opens it. Images load through ImageLoader with the row's progress
 * bar, and rows without an image URL hide the spinner at once.
 */
package app.shopping.listing;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velnebex.passport.android.model.shopping.SearchResultProductList;

import tw.com.mujipassport.android.app.R;

import app.image.ImageLoader;

public class SearchResultAdapter extends RecyclerView.Adapter {
    public List<SearchResultProductList> items;
    public Context context;
    public ItemClickHandler listener;

    /**
     * The list arrives as a raw List and is stored unchecked. Its elements must be
     * SearchResultProductList, or reading a field at bind time throws ClassCastException.
     */
    public SearchResultAdapter(Context context, List items, ItemClickHandler listener){
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    public static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView categoryView;
        public TextView titleView;
        public ProgressBar progressBar;
        public LinearLayout cardLayout;

        public SearchResultViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.shopping_new_item_card_image);
            progressBar = itemView.findViewById(R.id.loadingImage);
            categoryView = itemView.findViewById(R.id.shopping_new_item_card_category);
            titleView = itemView.findViewById(R.id.shopping_new_item_card_title);
            cardLayout = itemView.findViewById(R.id.shopping_new_item_card_base);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.shopping_new_item_card_recycler, parent, false);
        return new SearchResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchResultViewHolder viewHolder = (SearchResultViewHolder) holder;
        // The spinner and image are reset on each bind because holders are recycled. Here the loader
        // gets the progress bar directly and no callback.
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.imageView.setImageDrawable(null);
        // An empty or null imageUrl skips the loader and hides the spinner that was just shown.
        if (!TextUtils.isEmpty(items.get(position).imageUrl)) {
            ImageView imageView = viewHolder.imageView;
            ProgressBar progressBar = viewHolder.progressBar;
            ImageLoader.loadImage(context, items.get(position).imageUrl, null, imageView, progressBar, -1, -1, null, true);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
        }

        // category is tested with isEmpty() rather than TextUtils.isEmpty, so it must be non-null.
        // An empty category hides the view, and VISIBLE is restored for recycled rows that hid it.
        if (items.get(position).category.isEmpty()) {
            viewHolder.categoryView.setVisibility(View.GONE);
        } else {
            viewHolder.categoryView.setVisibility(View.VISIBLE);
            viewHolder.categoryView.setText(items.get(position).category);
        }
        // The title is set on every bind, so a recycled row never keeps an old title.
        viewHolder.titleView.setText(items.get(position).title);
        if (!TextUtils.isEmpty(items.get(position).linkUrl)) {
            // The listener keeps the bind-time position and looks up the item only when clicked;
            // rows without a link clear any listener a recycled card still has.
            viewHolder.cardLayout.setOnClickListener(new SearchResultClickListener(this, position));
        } else {
            viewHolder.cardLayout.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
