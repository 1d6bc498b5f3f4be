/*
 * Lists shops, each with a check-in button whose state is decided per row from the checkinShops
 * preference. That preference holds a JSON object that maps each shop code to a check-in time in
 * milliseconds. A row whose stored time falls on today's date is shown disabled. Any other row
 * gets the enabled label and a CheckInClickListener. The adapter also holds the shared
 * CheckInLoader, the label arrays and three host references that the click listeners cast to
 * ShopSearchFragment callback types. bindCheckedIn is used both by onBindViewHolder and by the
 * listener after a successful check-in.
 */
package f.a.a.a.e0.checkin;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.Shop;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.CheckInLoader;
import app.common.AppEnvironment;

import tw.com.mujipassport.android.app.R;

public class CheckInShopAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<Shop> shops;
    public CheckInListener resultHost;
    public CheckInHost eventHost;
    public CheckInFragmentHost linkHost;
    /**
     * Index 0 is the checked-in label and index 1 the available label, so each array needs at
     * least two entries or the bind throws ArrayIndexOutOfBoundsException.
     */
    public String[] checkInLabels;
    public String[] accessibilityLabels;
    /**
     * Created once in the constructor and shared by every row's CheckInClickListener.
     */
    public CheckInLoader checkInLoader;

    public static class CheckInViewHolder extends RecyclerView.ViewHolder {

        public ConstraintLayout container;
        public AppCompatButton checkInButton;
        public TextView shopNameText;
        public TextView checkInMileText;

        public CheckInViewHolder(@NonNull View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.check_in_shop);
            this.checkInButton = itemView.findViewById(R.id.check_in);
            this.shopNameText = itemView.findViewById(R.id.shop_name);
            this.checkInMileText = itemView.findViewById(R.id.check_in_mile);
        }
    }

    public CheckInShopAdapter(Context context,
                              List<Shop> list,
                              CheckInListener resultHost,
                              CheckInHost eventHost,
                              CheckInFragmentHost linkHost) {
        this.context = context;
        this.shops = list;
        this.resultHost = resultHost;
        this.eventHost = eventHost;
        checkInLoader = new CheckInLoader(this.context);

        checkInLabels = this.context.getResources()
                .getStringArray(R.array.is_check_in);
        accessibilityLabels = this.context.getResources()
                .getStringArray(R.array.accessibility_is_check_in);
        this.linkHost = linkHost;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @Override
    public CheckInShopAdapter.CheckInViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.check_in_shop_recycler, parent, false);
        return new CheckInShopAdapter.CheckInViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CheckInShopAdapter.CheckInViewHolder viewHolder = (CheckInShopAdapter.CheckInViewHolder) holder;

        // Rows with a URL open it on tap. Other rows clear any listener a recycled view still
        // carries.
        if (!TextUtils.isEmpty(shops.get(position).url)) {
            viewHolder.container.setOnClickListener(new ShopSearchLinkClickListener(this, position));
        } else {
            viewHolder.container.setOnClickListener(null);
        }

        // check check-in state: a shop can be checked in once a day
        Context appContext = MujiApplication.appContext;
        String shopCode = shops.get(position).shopCode;
        String savedShops = PreferenceManager.getDefaultSharedPreferences(appContext)
                .getString("checkinShops", "");
        // Null or empty becomes "", and new JSONObject("") throws JSONException, so a shop with
        // nothing stored counts as available.
        String checkInShops = savedShops != null && !savedShops.equals("") ? savedShops : "";
        boolean checkInFlag;
        try {
            JSONObject checkInTimes = new JSONObject(checkInShops);
            if (checkInTimes.has(shopCode)) {
                long checkInTime = checkInTimes.getLong(shopCode);
                // Both times are reduced to yyyyMMdd strings in the default time zone. A check-in
                // at 23:50 and a bind at 00:10 give different strings, so the button is enabled
                // again after midnight.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", AppEnvironment.LOCALE);
                if (format.format(new Date()).equals(format.format(new Date(checkInTime)))) {
                    checkInFlag = false;
                } else {
                    checkInFlag = true;
                }
            } else {
                checkInFlag = true;
            }
        } catch (JSONException e) {
            // Malformed JSON or a non-numeric stored time also leaves the button enabled.
            checkInFlag = true;
        }

        if (checkInFlag) {
            viewHolder.checkInButton.setEnabled(true);
            viewHolder.checkInButton.setText(checkInLabels[1]);
            viewHolder.checkInButton.setContentDescription(accessibilityLabels[1]);
            // A new listener on each bind captures this row's shop and holder.
            viewHolder.checkInButton.setOnClickListener(
                    new CheckInClickListener(this, shops.get(position), viewHolder));
            // Hidden again because a reused holder may have shown it through bindCheckedIn.
            viewHolder.checkInMileText.setVisibility(View.GONE);
        } else {
            bindCheckedIn(viewHolder);
        }

        // The name and its content description are set on every bind, whatever the check-in state.
        viewHolder.shopNameText.setText(shops.get(position).shopName);
        viewHolder.shopNameText.setContentDescription(shops.get(position).shopName);
    }

    /**
     * Puts a row into the checked-in state: the button is disabled, the index-0 labels are used,
     * and the mile text is filled in and shown. This is the only method here that makes the mile
     * text visible.
     */
    public final void bindCheckedIn(CheckInViewHolder viewHolder) {
        viewHolder.checkInButton.setEnabled(false);
        viewHolder.checkInButton.setText(checkInLabels[0]);
        viewHolder.checkInButton.setContentDescription(accessibilityLabels[0]);
        viewHolder.checkInMileText.setText(context.getString(R.string.check_in_mile));
        viewHolder.checkInMileText.setContentDescription(
                context.getString(R.string.accessibility_check_in_mile));
        viewHolder.checkInMileText.setVisibility(View.VISIBLE);
    }

    public interface CheckInFragmentHost {

    }
}
