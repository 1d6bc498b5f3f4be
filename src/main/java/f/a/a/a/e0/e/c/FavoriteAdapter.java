/*
 * Every row is a favourite, so the toggle is bound as on and a click always means removal. The
 * click disables the toggle and calls EventLoader.remove for the event at the row's current
 * position. On success, that index is removed from events, recorded in the static pendingPosition,
 * and removeListener is called; the adapter itself is not notified here. An error or failure
 * re-enables the toggle and checks it again.
 */
package f.a.a.a.e0.e.c;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiCallback;
import app.client.android.core.ui.card.holder.ArticleCardHolder;
import app.ui.adapter.favorite.FavoriteArticleAdapter;

import f.a.a.a.c0.c0.EventLoader;

import java.util.List;

import net.velnebex.passport.android.model.favorite.FavoriteEvent;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * The member's favourite events as cards with their favourite toggle on. Turning it off takes the
 * event off the favourites; once the server agrees, the row leaves the list (pendingPosition) and
 * removeListener is told, else the toggle turns back on.
 */
public class FavoriteAdapter extends RecyclerView.Adapter<ArticleCardHolder> {

    public interface RemoveListener {
        void onRemoved();
    }

    /**
     * Static, so it is shared by every instance: -1 until the first removal, then the index
     * removed most recently.
     */
    public static int pendingPosition = -1;

    public final Context context;
    public final List<FavoriteEvent> events;
    /**
     * Used only for remove; its paging is never run here.
     */
    public final EventLoader request;
    public RemoveListener removeListener;

    public FavoriteAdapter(Context context, List<FavoriteEvent> events) {
        this.context = context;
        this.events = events;
        this.request = new EventLoader(context);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public ArticleCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArticleCardHolder(LayoutInflater.from(context).inflate(R.layout.myshop_article_card_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(final ArticleCardHolder holder, int position) {
        FavoriteEvent event = events.get(position);
        holder.title.setText(event.title);
        holder.description.setVisibility(View.GONE);
        holder.date.setText(FavoriteArticleAdapter.formatDate(context, event.publishDate));
        holder.followCount.setVisibility(View.GONE);
        // Both are reset on every bind, because holders are recycled and a previous row may have
        // left the toggle disabled or off.
        holder.followToggle.setEnabled(true);
        holder.followToggle.setChecked(true);
        holder.followToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the request runs, so a second tap can't send another removal.
                holder.followToggle.setEnabled(false);
                request.remove(events.get(holder.getAdapterPosition()).id, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The position is read again when the reply arrives, not taken from the
                        // click.
                        pendingPosition = holder.getAdapterPosition();
                        events.remove(pendingPosition);
                        if (removeListener != null) removeListener.onRemoved();
                    }

                    @Override
                    public void onError(int code) {
                        // Errors with a code take the same path as failures: the toggle is
                        // restored.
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
}
