/*
 * Builds the shopping page's category section. Each row is one category, showing its name over a
 * nested two-column grid whose adapter is a FreeEditerAreaAdapter over that category's
 * articleList. The ItemClickHandler is handed down to every nested adapter, so article taps reach
 * the same handler that the other shopping adapters use.
 */
package app.shopping.listing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velnebex.passport.android.model.shopping.ShoppingPageInfo;

import tw.com.mujipassport.android.app.R;

/**
 * Lists the CMS categories: each one's name over its articles, two to a row.
 */
public class CategoryAdapter extends RecyclerView.Adapter {
    public Context context;
    public List<ShoppingPageInfo.CategoryItem> categories;
    public ViewCallback callback;
    public ItemClickHandler listener;

    public CategoryAdapter(Context context, List<ShoppingPageInfo.CategoryItem> categories, ViewCallback callback, ItemClickHandler listener) {
        this.context = context;
        this.categories = categories;
        this.callback = callback;
        this.listener = listener;
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView labelView;
        public RecyclerView articleRecycler;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.category_label);
            articleRecycler = itemView.findViewById(R.id.category_article_recycler);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CategoryViewHolder holder = new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.shopping_category_recycler, parent, false));
        // The grid's layout manager and scroll setting are applied once, when the holder is
        // created rather than on each bind, so recycled rows keep them.
        holder.articleRecycler.setNestedScrollingEnabled(false);
        holder.articleRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder makes only CategoryViewHolder, so this cast always holds.
        CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
        viewHolder.labelView.setText(categories.get(position).name);
        // A fresh nested adapter is made on every bind, so a recycled row shows the new category's
        // articles rather than those of the category it held before.
        viewHolder.articleRecycler.setAdapter(new FreeEditerAreaAdapter(context, categories.get(position).articleList, listener));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
