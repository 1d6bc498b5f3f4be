/*
 * Base adapter whose context and click listener are public fields; subclasses set them and card
 * listeners read them.
 */
package app.myshop.article;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * What the card listeners need of either article adapter: its context and the page's click
 * listener.
 */
public abstract class ArticleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public ArticleClickListener articleClickListener;
}
