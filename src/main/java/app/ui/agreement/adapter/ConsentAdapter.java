/*
 * Builds the consent rows in code, one checkbox and one underlined label per CheckItem, and
 * records the ticked boxes by adapter position in checkedPositions. Tapping a label runs
 * showAnchor. It moves the WebView to the item's anchor with a script taken from resources, then
 * scrolls the ScrollView to the WebView. The item list is static, so every instance reads the list
 * that the most recent constructor was given.
 */
package app.ui.agreement.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.velnebex.passport.android.model.CheckItem;

import tw.com.mujipassport.android.app.R;

/**
 * The consent boxes under the terms page, one row per check item: a box and the item's name. The
 * name jumps to the item's anchor in the terms page. The ticked boxes stay ticked when rows are
 * bound again.
 */
public class ConsentAdapter extends RecyclerView.Adapter<ConsentAdapter.ViewHolder> {

    public interface ItemListener {
    }

    public static List<CheckItem> items;

    public final Context context;
    public final WebView webView;
    public final ScrollView scrollView;
    public final ConsentListener consentListener;
    public ItemListener itemListener;
    /**
     * Keyed by adapter position: a position is in the set exactly while its box is ticked.
     */
    public final Set<Integer> checkedPositions = new HashSet<>();

    public ConsentAdapter(Context context, List<CheckItem> checkItems, WebView webView, ScrollView scrollView, ConsentListener consentListener) {
        this.context = context;
        items = checkItems;
        this.webView = webView;
        this.scrollView = scrollView;
        this.consentListener = consentListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CheckBox checkBox = new CheckBox(parent.getContext());
        TextView label = new TextView(parent.getContext());
        label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        row.addView(checkBox);
        row.addView(label);
        return new ViewHolder(row, checkBox, label);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final CheckItem item = items.get(position);
        // Only the type "privacypolicy" gets the privacy policy label; every other type, null
        // included, gets the terms-of-use label.
        holder.label.setText("privacypolicy".equals(item.type) ? R.string.consent_privacypolicy : R.string.consent_termsofuse);
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnchor(item);
            }
        });
        // The old listener is removed first. A recycled holder still carries the listener of its
        // previous row, and setChecked would fire it and wrongly add or remove that row's
        // position.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedPositions.contains(position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    // getAdapterPosition is read when the box changes, so the row's current
                    // position is recorded even if it moved after binding.
                    checkedPositions.add(holder.getAdapterPosition());
                } else {
                    checkedPositions.remove(holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Moves the terms page to the item's anchor, inside its frame when it has one, and scrolls the
     * page into view.
     */
    public void showAnchor(CheckItem item) {
        // The anchor always ends up with one leading '#': "terms" becomes "#terms", and "#terms"
        // stays as it is.
        String anchor = item.anchor.startsWith("#") ? item.anchor : "#" + item.anchor;
        // An empty frameId picks the page-level script with the anchor as its only argument;
        // otherwise the iframe script gets the frame id and then the anchor.
        String script = item.frameId.isEmpty()
                ? context.getString(R.string.agreement_webview_javascript, anchor)
                : context.getString(R.string.agreement_webview_iframe_javascript, item.frameId, anchor);
        webView.evaluateJavascript(script, null);
        // Scrolls the outer ScrollView to the WebView's top edge so that the jumped-to text comes
        // on screen.
        scrollView.smoothScrollTo(0, webView.getTop());
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        return items == null ? 0 : items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;
        public final TextView label;

        public ViewHolder(LinearLayout row, CheckBox checkBox, TextView label) {
            super(row);
            this.checkBox = checkBox;
            this.label = label;
        }
    }
}
