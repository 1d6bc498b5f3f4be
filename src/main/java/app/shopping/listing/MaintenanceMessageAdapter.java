/*
 * RecyclerView adapter that shows one maintenance message per row. Rows whose message has a URL
 * are underlined and open that URL through MaintenanceLinkClickListener; the others are plain
 * text.
 */
package app.shopping.listing;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velnebex.passport.android.model.shopping.MaintenanceMessage;

import tw.com.mujipassport.android.app.R;

public class MaintenanceMessageAdapter extends RecyclerView.Adapter {
    public Context context;
    public List<MaintenanceMessage> messages;
    public ItemClickHandler listener;

    public MaintenanceMessageAdapter(Context context, List<MaintenanceMessage> messages, ItemClickHandler listener) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
    }

    public static class MaintenanceViewHolder extends RecyclerView.ViewHolder {
        public TextView messageView;
        public MaintenanceViewHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.maintenance_message);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.maintenance_recycler, parent, false);
        return new MaintenanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only MaintenanceViewHolder.
        MaintenanceViewHolder viewHolder = (MaintenanceViewHolder) holder;
        String url = messages.get(position).url;
        String title = messages.get(position).message;
        // TextUtils.isEmpty treats a null URL like "", so either one leaves the row without a
        // link.
        if (!TextUtils.isEmpty(url)) {
            // OR-ing UNDERLINE_TEXT_FLAG adds the underline and keeps the view's other paint
            // flags; the else branch clears just that bit with AND-NOT.
            viewHolder.messageView.setPaintFlags(viewHolder.messageView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolder.messageView.setOnClickListener(new MaintenanceLinkClickListener(this, url, title));
        } else {
            // A recycled row may still carry the underline and link of its last message.
            viewHolder.messageView.setPaintFlags(viewHolder.messageView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            viewHolder.messageView.setOnClickListener(null);
        }
        // The text and content description are set on every bind, whether or not the row links.
        viewHolder.messageView.setText(messages.get(position).message);
        viewHolder.messageView.setContentDescription(messages.get(position).message);
    }

    @Override
    public int getItemCount() {
        // The list is used as given, so it must be non-null, and later changes show only after the
        // adapter is notified.
        return messages.size();
    }
}
