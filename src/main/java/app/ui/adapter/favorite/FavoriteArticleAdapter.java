/*
 * Shows the member's favourite articles as cards and drops one when its favourite toggle is turned
 * off. Each click sends an unfollow through the shared ArticleInfoRequest. On success the entry is
 * taken out of articles, its position goes into the static removedPosition, and then the listener
 * is called, so the listener can read which row went. On an error code or a failure the toggle is
 * set back on and enabled.
 */
package app.ui.adapter.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiCallback;
import app.api.article.ArticleInfoRequest;
import app.client.android.core.ui.card.holder.ArticleCardHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.velnebex.passport.android.model.favorite.FavoriteArticle;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * The member's favourite articles as cards with their favourite toggle on. Turning it off takes
 * the article off the favourites; once the server agrees, the row leaves the list (removedPosition)
 * and itemRemovedListener is told, else the toggle turns back on.
 */
public class FavoriteArticleAdapter extends RecyclerView.Adapter<ArticleCardHolder> {

    public interface OnItemRemovedListener {
        void onItemRemoved();
    }

    /**
     * Static, so it is shared by every instance and keeps the last removed position until the next
     * removal.
     */
    public static int removedPosition = -1;

    public final Context context;
    /**
     * The caller's list itself, not a copy: removals here change it for the caller too.
     */
    public final List<FavoriteArticle> articles;
    public final ArticleInfoRequest request;
    public OnItemRemovedListener itemRemovedListener;

    public FavoriteArticleAdapter(Context context, List<FavoriteArticle> articles) {
        this.context = context;
        this.articles = articles;
        this.request = new ArticleInfoRequest(context);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public ArticleCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArticleCardHolder(LayoutInflater.from(context).inflate(R.layout.myshop_article_card_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(final ArticleCardHolder holder, int position) {
        FavoriteArticle article = articles.get(position);
        holder.title.setText(article.title);
        holder.description.setVisibility(View.GONE);
        holder.date.setText(formatDate(context, article.publishDate));
        holder.followCount.setVisibility(View.GONE);
        // Every row is a favourite, so a recycled holder is always reset to enabled and checked.
        holder.followToggle.setEnabled(true);
        holder.followToggle.setChecked(true);
        holder.followToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the server answers, so a second tap cannot send a second
                // unfollow for the same card.
                holder.followToggle.setEnabled(false);
                // The position is read at click time rather than taken from the bound position,
                // because earlier removals may have shifted the rows.
                request.unfollow(articles.get(holder.getAdapterPosition()).id, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        removedPosition = holder.getAdapterPosition();
                        articles.remove(removedPosition);
                        if (itemRemovedListener != null) itemRemovedListener.onItemRemoved();
                    }

                    @Override
                    public void onError(int code) {
                        // An error code is handled like a failure: both restore the toggle.
                        onFailure(null);
                    }

                    @Override
                    public void onFailure(String message) {
                        holder.followToggle.setEnabled(true);
                        holder.followToggle.setChecked(true);
                    }
                });
            }
        });
    }

    /**
     * yyyyMMddHHmmss shown in the app's article date format; anything else as it is.
     */
    public static String formatDate(Context context, String date) {
        try {
            // The stamp is parsed with Locale.US so its digits parse the same on every device,
            // then written in the resource's pattern for the device locale.
            return new SimpleDateFormat(context.getString(R.string.date_format_favorite_store_favorite_article), Locale.getDefault())
                    .format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
