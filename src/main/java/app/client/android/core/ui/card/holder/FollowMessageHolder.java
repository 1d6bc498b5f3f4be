/*
 * Holds the message view of the no-followed-shop row so the adapter can show or change it; a
 * missing id leaves the field null.
 */
package app.client.android.core.ui.card.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.mujipassport.android.app.R;

/**
 * The "no followed shop" row (layout no_follow_shop_message) at the top of the article lists.
 */
public class FollowMessageHolder extends RecyclerView.ViewHolder {
    public final View followMessageView;

    public FollowMessageHolder(View itemView) {
        super(itemView);
        followMessageView = itemView.findViewById(R.id.no_follow_shop_message_text);
    }
}
