/*
 * Looks up the views of one article card once, when the holder is created, so an adapter that
 * binds a recycled row can set them directly instead of searching the layout each time. An id
 * missing from the inflated layout leaves its field null.
 */
package app.client.android.core.ui.card.holder;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.mujipassport.android.app.R;

/**
 * The views of one article card (layout myshop_article_card_recycler): the whole card is the
 * click area; followArea holds the follow toggle and the follow count.
 */
public class ArticleCardHolder extends RecyclerView.ViewHolder {
    public final View clickArea;
    public final ImageView thumbnail;
    public final ProgressBar thumbnailProgress;
    public final TextView title;
    public final TextView description;
    public final TextView date;
    public final View followArea;
    public final CompoundButton followToggle;
    public final TextView followCount;

    public ArticleCardHolder(View itemView) {
        super(itemView);
        // The root view itself is the click area, so a tap anywhere on the card counts.
        clickArea = itemView;
        thumbnail = itemView.findViewById(R.id.myshop_article_card_thumbnail);
        thumbnailProgress = itemView.findViewById(R.id.myshop_article_card_thumbnail_loading);
        title = itemView.findViewById(R.id.myshop_article_card_title);
        description = itemView.findViewById(R.id.myshop_article_card_summary);
        date = itemView.findViewById(R.id.myshop_article_card_term);
        followArea = itemView.findViewById(R.id.myshop_article_card_follower_ripple_area);
        followToggle = itemView.findViewById(R.id.myshop_article_card_follower_toggle);
        followCount = itemView.findViewById(R.id.myshop_article_card_follower_count);
    }
}
