/*
 * Binds each Gift of one group to a card. The card shows either an image, loaded through
 * ImageLoader and scaled by a CouponImageCallback, or a no-image label. A click opens a web page
 * built from the giftId, but only for gifts with usePlace "0" or "2" and a non-empty giftId. Each
 * card except the last gets a bottom margin. Holders look up their views once, and each bind
 * resets visibilities and the click listener, because holders are recycled between gifts.
 */
package app.coupon;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.loyalty.model.Gift;
import app.url.UrlBuilder;
import app.ui.SafeClickListener;
import app.image.ImageLoader;

import java.util.List;

import net.velnebex.passport.android.view.activity.WebViewActivity;

import tw.com.mujipassport.android.app.R;

/**
 * Lists the cards of one gift group. displayWidth only goes on to the image callback,
 * which treats it as the width in pixels.
 */
public class CouponCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;

    public List<Gift> items;

    public int displayWidth;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater
                .from(context)
                .inflate(R.layout.coupon_card_recycler, parent, false);
        return new CouponCardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CouponCardViewHolder viewHolder = (CouponCardViewHolder) holder;


        // TextUtils.isEmpty is true for both a null and an empty URL. Each branch sets all three
        // visibilities, since a recycled holder may come from the other case.
        if (!TextUtils.isEmpty(items.get(position).giftImageUrl)) {
            viewHolder.noCouponLabel.setVisibility(View.GONE);
            viewHolder.couponImage.setVisibility(View.VISIBLE);
            viewHolder.imageLoading.setVisibility(View.VISIBLE);

            // A new CouponImageCallback is made per bind. It scales the loaded result and hides
            // the spinner once a bitmap arrives.
            ImageLoader.loadImage(
                    context,
                    items.get(position).giftImageUrl,
                    null,
                    viewHolder.couponImage,
                    null,
                    -1,
                    -1,
                    new CouponImageCallback(this, viewHolder.couponImage, viewHolder.imageLoading),
                    true
            );
            viewHolder.couponImage.setContentDescription(items.get(position).termsOfUse);
        } else {
            viewHolder.noCouponLabel.setVisibility(View.VISIBLE);
            viewHolder.couponImage.setVisibility(View.GONE);
            viewHolder.imageLoading.setVisibility(View.GONE);
        }

        // usePlace must be non-null here, or equals throws.
        if ((items.get(position).usePlace.equals("0")
                || items.get(position).usePlace.equals("2"))
                && !TextUtils.isEmpty(items.get(position).giftId)) {
            // The listener reads items at the bound position when clicked, so it sees the list as
            // it is at click time, not as it was at bind time.
            viewHolder.cardBase.setOnClickListener(new SafeClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    String url = context.getString(R.string.web_url_coupon, items.get(position).giftId);
                    String loadUrl =
                            UrlBuilder.buildTrackedUrl(
                                    context.getString(R.string.url_corporate_domain),
                                    url, true);

                    context.startActivity(WebViewActivity.createWebViewIntent(context,
                            loadUrl,
                            items.get(position).giftName,
                            loadUrl));
                }
            });
        } else {
            // Clears any listener that a recycled holder kept from an earlier gift.
            viewHolder.cardBase.setOnClickListener(null);
        }

        // Each card but the last gets a margin_bottom_normal gap below it; with three gifts,
        // positions 0 and 1 get it and position 2 does not.
        if (position != items.size() - 1) {
            // The container's layout params must be MarginLayoutParams or this cast throws;
            // setting them back makes the new margin take effect.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.container.getLayoutParams();
            params.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.margin_bottom_normal));
            viewHolder.container.setLayoutParams(params);
        }

    }

    public CouponCardAdapter(Context context, List<Gift> items , int displayWidth) {
        this.context = context;
        this.items = items;
        this.displayWidth = displayWidth;
    }

    /**
     * Looks up the card's views once per holder, so binding does not search the layout again.
     */
    public static class CouponCardViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;

        public ConstraintLayout noCouponLabel;

        public ImageView couponImage;

        public ProgressBar imageLoading;

        public LinearLayout cardBase;

        public CouponCardViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.coupon_card_recycler);

            noCouponLabel = (ConstraintLayout) itemView.findViewById(R.id.no_coupon_image_label);

            couponImage = (ImageView) itemView.findViewById(R.id.coupon_image);
            imageLoading = (ProgressBar) itemView.findViewById(R.id.coupon_image_loading);

            cardBase = (LinearLayout) itemView.findViewById(R.id.coupon_card_base);

            CardView cardView = (CardView) itemView.findViewById(R.id.coupon_card_view);
        }
    }

}
