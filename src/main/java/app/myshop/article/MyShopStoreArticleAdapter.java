/*
 * Builds the My Shop RecyclerView from three card types: one follow-message card, article cards
 * from articles, and one nearby-info card from nearbyInfoList. getItemViewType and getItemCount
 * lay out the positions, and onBindViewHolder maps positions back to article indexes with the same
 * rules, so these must change together. Article binding fills the thumbnail, texts, date and
 * follow count. It wires the follow toggle, count and area so that every follow tap ends in the
 * FollowClickListener, while card taps go to NewsCardClickListener. roundToScale and
 * setButtonsEnabled are static helpers.
 */
package app.myshop.article;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.News;
import net.velnebex.passport.android.model.myshop.NearByInfoAllList;
import net.velnebex.passport.android.model.myshop.NearbyInfoAll;
import net.velnebex.passport.android.model.myshop.ShopNearbyInfo;

import tw.com.mujipassport.android.app.R;

import app.api.article.ArticleInfoRequest;
import app.image.ImageLoader;
import app.ui.SafeClickListener;
import app.client.android.core.ui.card.holder.ArticleCardHolder;
import app.client.android.core.ui.card.holder.FollowMessageHolder;
import app.util.AppUtils;

/**
 * Feeds the My Shop list. Position 0 is always the follow-message card, articles follow from
 * position 1, and an optional nearby-info card sits among or after them.
 */
public class MyShopStoreArticleAdapter extends ArticleListAdapter {
    /**
     * Stored by reference, not copied, so the caller's later changes show once the adapter is
     * notified.
     */
    public List<News> articles;
    /**
     * Set only in the constructor: whether there is information near the followed shops
     * (NearByInfoAllList entries in nearbyInfoList) for the nearby card.
     */
    public boolean hasNearbyInfo = false;
    /**
     * Every element is cast to NearByInfoAllList when the nearby card is bound, so nothing else
     * may be placed here.
     */
    public List<Object> nearbyInfoList;
    /**
     * Receives the follow-message card's tap through onSearchClick.
     */
    public SearchClickListener actionListener;
    public boolean showFollowMessage;
    public ArticleInfoRequest followApi;
    public FollowStateListener followSuccessCallback;
    /**
     * The numbers are the RecyclerView view types; onCreateViewHolder and onBindViewHolder compare
     * against them, so they must stay distinct.
     */
    public enum CardType {
        FOLLOW_MESSAGE(0),
        ARTICLE(1),
        NEARBY_INFO(2);
        public int viewType;
        CardType(int viewType) {
            this.viewType = viewType;
        }
        public int getViewType() {
            return viewType;
        }
    }

    public MyShopStoreArticleAdapter(Context context, List<News> favoriteArticleList,
                                 List<Object> nearbyInfoList, boolean emptyShop,
                                 SearchClickListener actionListener, ArticleClickListener eventListener,
                                 ArticleAdapterListener shopResourceProvider, FollowStateListener successCallback) {
        this.articles = favoriteArticleList;
        // Controls only the visibility of the follow-message view; the card still takes position
        // 0.
        this.showFollowMessage = emptyShop;
        this.actionListener = actionListener;
        this.context = context;
        this.articleClickListener = eventListener;
        this.followSuccessCallback = successCallback;

        this.nearbyInfoList = nearbyInfoList;
        // A null list and an empty list are treated alike: the nearby card is left out.
        if(nearbyInfoList != null && nearbyInfoList.size() > 0) {
            hasNearbyInfo = true;
        }
        // Placed after the context assignment because it reads this.context.
        followApi = new ArticleInfoRequest(this.context);
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo gives null then.
     */
    public boolean isNetworkConnected() {
        // Queried on every call; nothing is cached between calls.
        ConnectivityManager activeNetwork = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = activeNetwork.getActiveNetworkInfo();
        if(networkInfo == null) return false;
        return networkInfo.isConnected();
    }

    @Override
    public int getItemViewType(int position) {
        // With nearby info and 3 articles: 0 is the follow card, 1-3 are articles and 4 is nearby.
        // With 8 articles: 1-6 and 8-9 are articles, and 7 is nearby.
        CardType cardType;
        if (hasNearbyInfo) {
            if (articles != null) {
                // With six or more articles the nearby info card sits at position 7
                if (articles.size() >= 6) {
                    if (position == 0) {
                        cardType = CardType.FOLLOW_MESSAGE;
                    } else if (position == 7) {
                        cardType = CardType.NEARBY_INFO;
                    } else {
                        cardType = CardType.ARTICLE;
                    }
                } else {
                    // With fewer than six articles, the nearby card comes right after the last
                    // one; with 3 articles, at position 4.
                    if (position == 0) {
                        cardType = CardType.FOLLOW_MESSAGE;
                    } else if (position == (articles.size() + 1)) {
                        cardType = CardType.NEARBY_INFO;
                    } else {
                        cardType = CardType.ARTICLE;
                    }
                }
            } else {
                // With no article list, every position after 0 maps to nearby info.
                if (position == 0) {
                    cardType = CardType.FOLLOW_MESSAGE;
                } else {
                    cardType = CardType.NEARBY_INFO;
                }
            }
        } else {
            // Without nearby info, every position but 0 is an article, at index position - 1.
            if (position == 0) {
                cardType = CardType.FOLLOW_MESSAGE;
            } else {
                cardType = CardType.ARTICLE;
            }
        }

        return cardType.getViewType();
    }

    @Override
    public int getItemCount() {
        // The final increment is the follow card, counted even when hidden. 3 articles with nearby
        // info give 5; no articles and no nearby info give 1.
        int count = 0;
        if (articles != null) {
            count = articles.size();
        }
        if (hasNearbyInfo) {
            ++count;
        }
        return ++count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        // Any view type other than the follow-message and nearby-info numbers gets the article
        // layout.
        if (viewType == CardType.FOLLOW_MESSAGE.getViewType()) {
            view = LayoutInflater.from(context).inflate(R.layout.no_follow_shop_message,
                    parent, false);
            return new FollowMessageHolder(view);

        } else if (viewType == CardType.NEARBY_INFO.getViewType()) {
            view = LayoutInflater.from(context).inflate(R.layout.nearby_info_recycler, parent, false);
            // bindNearbyInfo casts back to this holder type.
            return new NearbyInfoAdapter.NearbyInfoViewHolder(view);

        } else {
            view = LayoutInflater.from(context).inflate(R.layout.myshop_article_card_recycler,
                    parent, false);
            return new ArticleCardHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type is the one onCreateViewHolder built it for, so each cast
        // below matches its layout.
        if (holder.getItemViewType() == CardType.FOLLOW_MESSAGE.getViewType()) {
            FollowMessageHolder message = (FollowMessageHolder) holder;
            // Both branches set visibility so a recycled holder never keeps the previous state.
            if(showFollowMessage) {
                message.followMessageView.setVisibility(View.VISIBLE);
            }else{
                message.followMessageView.setVisibility(View.GONE);
            }

            // A new listener is set on each bind, replacing the one from the holder's earlier use;
            // actionListener must be non-null by the time of the tap.
            message.followMessageView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onClick(View clickedView) {
                    super.onClick(clickedView);
                    actionListener.onSearchClick();
                }
            });
        } else if (holder.getItemViewType() == CardType.NEARBY_INFO.getViewType()) {
            bindNearbyInfo((NearbyInfoAdapter.NearbyInfoViewHolder) holder);
        } else {
            // Maps adapter position to article index by skipping the follow-message card. From
            // position 7 on with nearby info, it also skips the nearby card: position 3 is article
            // 2, position 8 is article 6.
            int menuId = position;
            if(menuId >= 7 && hasNearbyInfo) {
                menuId = position - 2;
            } else {
                menuId = position - 1;
            }
            final ArticleCardHolder cardHolder = (ArticleCardHolder) holder;
            // No image request is made when the URL is empty; the thumbnail is cleared so a
            // recycled holder shows no earlier picture.
            if(!TextUtils.isEmpty(articles.get(menuId).imageUrl)) {
                // The progress view is shown before the request and handed, together with the
                // thumbnail, to ThumbnailLoadCallback.
                cardHolder.thumbnailProgress.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(this.context, articles.get(menuId).imageUrl,
                        null, cardHolder.thumbnail, null, -1, -1,
                        new ThumbnailLoadCallback(this, cardHolder.thumbnail, cardHolder.thumbnailProgress), true);
            } else {
                cardHolder.thumbnail.setImageDrawable(null);
            }
            cardHolder.title.setText(articles.get(menuId).title);
            cardHolder.title.setContentDescription(articles.get(menuId).title);

            String description = articles.get(menuId).description;
            String isEndEvent = articles.get(menuId).shopEventEndFlag;
            // An ended event gets a prefix string, coloured theme500 over the prefix's own length
            // only. A 4-character prefix colours characters 0-3. The content description gets the
            // same text without colour.
            if(isEndEvent != null && isEndEvent.equals("1")) {
                String text = this.context.getString(R.string.my_shop_tab_end_shop_event);
                description = text + description;
                SpannableStringBuilder ssb = new SpannableStringBuilder(description);
                ssb.setSpan(
                        new ForegroundColorSpan(
                                this.context.getResources().getColor(R.color.theme500)),
                        0,                 // start
                        text.length(),  // end
                        0
                );
                // The builder's subSequence keeps the span, so the text view still shows the
                // coloured prefix.
                cardHolder.description.setText(ssb.subSequence(0, ssb.length()));
            } else {
                cardHolder.description.setText(description);
            }
            cardHolder.description.setContentDescription(description);

            // Article dates arrive as yyyyMMddHHmmss and are reformatted separately for display
            // and for accessibility.
            String date = MujiApplication.appContext.getString(R.string.date_format_favorite_store_favorite_article);
            // publishDate goes in with the input pattern, and the resource pattern gives the
            // output form.
            String modifiedDate = AppUtils.formatDate(articles.get(menuId).publishDate,
                    "yyyyMMddHHmmss", date);
            cardHolder.date.setText(modifiedDate);

            String contentDescriptionDate = MujiApplication.appContext.getString(R.string.accessibility_date_format_from_muji);
            String contentDescriptionDateText = AppUtils.formatDate(articles.get(menuId).publishDate,
                    "yyyyMMddHHmmss", contentDescriptionDate);
            cardHolder.date.setContentDescription(contentDescriptionDateText);

            // type must be non-null here. Event articles and articles without a follow count hide
            // all three follow controls.
            boolean isEvent = articles.get(menuId).type.toUpperCase().startsWith("EVENT");
            // followCount is a nullable number. The null check comes first, so the comparisons
            // below never unbox null.
            if(isEvent || articles.get(menuId).followCount == null) {
                cardHolder.followCount.setVisibility(View.GONE);
                cardHolder.followToggle.setVisibility(View.GONE);
                cardHolder.followArea.setVisibility(View.GONE);
            } else {
                cardHolder.followToggle.setVisibility(View.VISIBLE);
                cardHolder.followCount.setVisibility(View.VISIBLE);
                cardHolder.followArea.setVisibility(View.VISIBLE);
                // Count display: 1-9999 as is. 10000-99999 in units of 10000, truncated to one
                // decimal (12345 shows 1.2). 100000-989999 truncated to whole units (123456 shows
                // 12). Anything higher is capped at 99 units. Zero or below shows an empty string.
                if(articles.get(menuId).followCount > 0) {
                    if(articles.get(menuId).followCount < 10000) {
                        cardHolder.followCount.setText(
                                Integer.toString(
                                        articles.get(menuId).followCount));
                        cardHolder.followCount.setContentDescription(
                                Integer.toString(
                                        articles.get(menuId).followCount));
                    } else if(articles.get(menuId).followCount >= 10000 && articles.get(menuId).followCount < 100000) {
                        // valueOf(count, 4) treats the count as the unscaled value at scale 4,
                        // which divides it by 10000 exactly: 99999 becomes 9.9999, then 9.9.
                        BigDecimal bd = BigDecimal.valueOf(articles.get(menuId).followCount, 4);
                        BigDecimal bdr = roundToScale(bd, 1);
                        // doubleValue prints at least one decimal, so 10000 shows as 1.0.
                        cardHolder.followCount.setText(
                                bdr.doubleValue() +
                                        this.context.getResources().getString(R.string.my_shop_tab_favorite_unit));
                        cardHolder.followCount.setContentDescription(
                                bdr.doubleValue() +
                                        this.context.getResources().getString(R.string.accessibility_my_shop_tab_favorite_unit));
                    } else if(articles.get(menuId).followCount >= 100000 && articles.get(menuId).followCount < 990000) {
                        // 123456 gives 12.3456 and 989999 gives 98.9999, truncated to 12 and 98.
                        // Multiples of 10000 divide exactly, so 120000 gives 12.
                        double fFollowNumVal = Double.valueOf(articles.get(menuId).followCount) / 10000;
                        BigDecimal bd = new BigDecimal(fFollowNumVal);
                        BigDecimal bdr = roundToScale(bd, 0);
                        // At scale 0 the value is whole; toPlainString keeps 100000 showing as 10
                        // rather than 1E+1 after stripTrailingZeros.
                        cardHolder.followCount.setText(
                                bdr.stripTrailingZeros().toPlainString() +
                                        this.context.getResources().getString(R.string.my_shop_tab_favorite_unit));
                        cardHolder.followCount.setContentDescription(
                                bdr.stripTrailingZeros().toPlainString() +
                                        this.context.getResources().getString(R.string.accessibility_my_shop_tab_favorite_unit));
                    } else {
                        // Reached for counts of 990000 and above, since the range above stops just
                        // below it.
                        cardHolder.followCount.setText(
                                Integer.toString(99) +
                                        this.context.getResources().getString(R.string.my_shop_tab_favorite_unit));
                        cardHolder.followCount.setContentDescription(
                                Integer.toString(99) +
                                        this.context.getResources().getString(R.string.accessibility_my_shop_tab_favorite_unit));
                    }
                } else {
                    cardHolder.followCount.setText("");
                    cardHolder.followCount.setContentDescription("");
                }
            }
            // Checked state and its description are set on every bind so a recycled holder shows
            // this article's state.
            cardHolder.followToggle.setChecked(articles.get(menuId).followed);
            if(articles.get(menuId).followed) {
                cardHolder.followToggle.setContentDescription(
                        this.context.getString(
                                R.string.accessibility_my_shop_tab_card_follower_icon_on));
            } else {
                cardHolder.followToggle.setContentDescription(
                        this.context.getString(
                                R.string.accessibility_my_shop_tab_card_follower_icon_off));
            }

            cardHolder.followToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A toggle tap shows the follow area's pressed ripple and then goes through
                    // the follow area's listener, so follow handling runs in one place.
                    if(cardHolder.followArea.getBackground() instanceof RippleDrawable) {
                        ((RippleDrawable) cardHolder.followArea.getBackground()).setState(new int[] {
                                android.R.attr.state_pressed,
                                android.R.attr.state_enabled
                        });
                    }
                    // performClick runs whatever listener followArea holds at tap time, which is
                    // the FollowClickListener set later in this bind.
                    cardHolder.followArea.performClick();
                }
            });
            // A count tap chains to the toggle, and from there to the follow area.
            cardHolder.followCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Runs the toggle's listener, which shows the follow area's ripple as for a
                    // direct toggle tap.
                    cardHolder.followToggle.performClick();
                }
            });
            // position and index are fixed at bind time; the listener is replaced on each bind.
            cardHolder.followArea.setOnClickListener(new FollowClickListener(this, cardHolder, position, menuId));

            // Posted so hit rects are read after layout. The follow area's touch target is widened
            // left to the right edge of the term text and down to the bottom of the card
            // container.
            final View parent = (View) cardHolder.followArea.getParent();
            // Posted on every bind of this holder; each run rebuilds the rectangle from the layout
            // as it then stands.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    // The casts require these ids to be a ConstraintLayout and a TextView in the
                    // card layout.
                    ConstraintLayout followArea = (ConstraintLayout) parent.findViewById(R.id.myshop_article_card_follower_ripple_area);
                    followArea.getHitRect(rect);

                    TextView betweenText = (TextView) parent.findViewById(R.id.myshop_article_card_term);
                    int restX = betweenText.getRight();
                    // A hit rect starting at 600 with the term text ending at 450 gives a left of
                    // 450, widening the target by 150 pixels.
                    rect.left = restX;
                    rect.bottom = parent.getBottom();

                    // A view holds one TouchDelegate, so each run replaces the one set by an
                    // earlier bind.
                    TouchDelegate touchDelegate = new TouchDelegate(rect, followArea);
                    // A TouchDelegate acts on the view that receives the touches, so it is set on
                    // the follow area's parent.
                    if (View.class.isInstance(followArea.getParent())) {
                        ((View) followArea.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            });

            // Cleared when there is no link so a recycled holder does not keep the previous
            // article's click target. The third argument tells the listener whether the follow
            // controls are hidden.
            if(!TextUtils.isEmpty(articles.get(menuId).linkUrl)) {
                cardHolder.clickArea.setOnClickListener(
                        new NewsCardClickListener(
                                this,
                                articles.get(menuId),
                                cardHolder.followToggle.getVisibility() == View.GONE,
                                menuId,
                                position
                        )
                );
            } else {
                cardHolder.clickArea.setOnClickListener(null);
            }
        }
    }

    /**
     * The nearby card shows the first information near the first followed shop that has some; a
     * tap opens the list of the information near all of them.
     */
    public void bindNearbyInfo(NearbyInfoAdapter.NearbyInfoViewHolder holder) {
        // hasNearbyInfo ensures the outer list is non-empty; the first entry's own nearbyInfoList
        // must also hold at least one item.
        NearbyInfoAll info = ((NearByInfoAllList) nearbyInfoList.get(0)).nearbyInfoList.get(0);
        ImageLoader.loadImage(context, info.imageUrl, null, holder.imageView, null, -1, -1,
                new CardImageCallback(null, holder.imageView, holder.loadingBar), true);
        holder.subTitleText.setText(info.subTitle);
        holder.titleText.setText(info.title);
        // %,d groups digits by the default locale, so in an English locale a distance of 1200 is
        // passed as 1,200.
        holder.distanceText.setText(context.getString(R.string.myshop_nearby_info_list_distance, String.format("%,d", info.distance)));
        // Collected on each bind, in list order, and captured by the tap listener below.
        final ArrayList<String> shopIds = new ArrayList<>();
        for (Object shop : nearbyInfoList) {
            shopIds.add(((NearByInfoAllList) shop).shopId);
        }
        holder.cardLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                Bundle args = new Bundle();
                // Stored as a Serializable under shop_nearby_info for the nearby list screen.
                args.putSerializable("shop_nearby_info", new ShopNearbyInfo(shopIds));
                Navigation.findNavController(view).navigate(R.id.action_my_shop_fragment_to_my_shop_nearby_info_list_fragment, args);
            }
        });
    }

    /**
     * Truncates toward zero to n decimals: 1.2345 at scale 1 gives 1.2. Zero is returned
     * unchanged, keeping its own scale.
     */
    public static BigDecimal roundToScale( BigDecimal bd, int n )
    {
        // compareTo ignores scale, so 0.00 also counts as zero and comes back with scale 2.
        if( bd.compareTo( BigDecimal.ZERO ) == 0 )
        {
            return bd;
        }

        // ROUND_DOWN drops digits toward zero: 9.99 at scale 1 gives 9.9, and -1.25 gives -1.2.
        return bd.setScale( n, BigDecimal.ROUND_DOWN );
    }

    /**
     * All three follow controls are switched together so no second follow or unfollow can start
     * while one is pending. Every result path of a request turns them back on.
     */
    public static void setButtonsEnabled(MyShopStoreArticleAdapter adapter,
                                   final ArticleCardHolder cardHolder, boolean enabled) {
        cardHolder.followToggle.setEnabled(enabled);
        cardHolder.followCount.setEnabled(enabled);
        cardHolder.followArea.setEnabled(enabled);
    }

}
