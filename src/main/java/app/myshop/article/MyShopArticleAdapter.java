/*
 * Binds a RecyclerView of followed-shop articles. Row 0 is always a message row and the other rows
 * are article cards, so adapter position n shows articles.get(n - 1). Each card shows a thumbnail,
 * title, description, date and follow count. Its follow views are wired so that any tap on them
 * ends in one FollowClickListener on followArea. That listener, and the tasks and callbacks it
 * starts, change articles in place and call notifyItemChanged to redraw. They read context,
 * followRequester, followListener and isNetworkConnected from here to send requests and report
 * results.
 */
package app.myshop.article;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.List;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.News;

import tw.com.mujipassport.android.app.R;

import common.support.text.builder.LicenseTextBuilder;
import app.api.article.ArticleInfoRequest;
import app.ui.SafeClickListener;
import app.client.android.core.ui.card.holder.ArticleCardHolder;
import app.client.android.core.ui.card.holder.FollowMessageHolder;
import app.util.AppUtils;
import app.image.ImageLoader;

public class MyShopArticleAdapter extends ArticleListAdapter {

    /**
     * Shared with the follow tasks and callbacks, which change followCount and followed on these
     * items directly.
     */
    public List<News> articles;

    public SearchClickListener shopListener;

    // 1つもお気に入りしてない場合に表示
    public boolean showEmptyView;

    public FollowStateListener followListener;

    /**
     * Built in the constructor from the context; every follow and unfollow request from this
     * adapter's cards goes through it.
     */
    public ArticleInfoRequest followRequester;

    /**
     * Returns false when there is no active network, otherwise whether that network is connected.
     * It is checked just before each request.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    /**
     * コンストラクタ
     */
    public MyShopArticleAdapter(Context context,
                                List<News> articles,
                                boolean showEmptyView,
                                SearchClickListener shopListener,
                                ArticleClickListener eventListener,
                                FollowStateListener followCallback) {
        this.articles = articles;
        this.showEmptyView = showEmptyView;
        this.shopListener = shopListener;
        this.context = context;
        this.articleClickListener = eventListener;
        this.followListener = followCallback;
        this.followRequester = new ArticleInfoRequest(context);
    }

    /**
     * Truncates toward zero to the given number of decimal places: 1.2345 at scale 1 gives 1.2,
     * and 12.3456 at scale 0 gives 12. A zero value is returned as passed.
     */
    public static BigDecimal roundToScale(BigDecimal decimal, int scale) {

        if(decimal.compareTo(BigDecimal.ZERO) == 0) {
            return decimal;
        }
        BigDecimal ret = decimal.setScale(scale, BigDecimal.ROUND_DOWN);
        return ret;
    }

    @Override
    public int getItemCount() {
        // One row more than the list, for the message row; a null list still gives that one row.
        return this.articles != null ? this.articles.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the message row and 1 an article card; onCreateViewHolder and
        // onBindViewHolder depend on this numbering.
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.no_follow_shop_message, parent, false);
            return new FollowMessageHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.myshop_article_card_recycler, parent, false);
            return new ArticleCardHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == 0) {

            FollowMessageHolder messageHolder = (FollowMessageHolder)holder;
            // showEmptyView only shows or hides the message; row 0 is bound either way.
            if (showEmptyView) {
                messageHolder.followMessageView.setVisibility(View.VISIBLE);
            } else {
                messageHolder.followMessageView.setVisibility(View.GONE);
            }
            // A tap on the message goes to shopListener.onSearchClick.
            messageHolder.followMessageView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    shopListener.onSearchClick();
                }
            });

        } else {

            // 先頭はメッセージ行のため、記事リストの添字は1つずれる
            int itemPosition = position;
            // From here on, position indexes articles, while itemPosition keeps the adapter
            // position needed for notifyItemChanged.
            position = position - 1;
            final ArticleCardHolder articleHolder = (ArticleCardHolder) holder;

            // set thumbnail
            if (!TextUtils.isEmpty(articles.get(position).imageUrl)) {
                // When imageUrl is empty, the thumbnail is cleared, so a recycled card shows no
                // earlier article's picture.
                articleHolder.thumbnailProgress.setVisibility(View.VISIBLE);
                // The progress bar stays visible until ThumbnailLoadCallback receives a non-null
                // bitmap.
                ImageLoader.loadImage(context, articles.get(position).imageUrl,
                        null, articleHolder.thumbnail,
                        null, -1, -1, new ThumbnailLoadCallback(this, articleHolder.thumbnail, articleHolder.thumbnailProgress), true);
            } else {
                articleHolder.thumbnail.setImageDrawable(null);
            }

            // title
            articleHolder.title.setText(articles.get(position).title);
            articleHolder.title.setContentDescription(articles.get(position).title);

            // summary
            String contentText = articles.get(position).description;

            // ショップイベント終了が設定されていたら終了イベントに
            boolean isEndShopEvent = (articles.get(position).shopEventEndFlag != null && articles.get(position).shopEventEndFlag.equals("1"));
            // Stays empty when the event has not ended, so no span is applied.
            String eventEndMessage = "";
            // The end-of-event message is joined to the summary, and the first
            // eventEndMessage.length() characters are colored theme500.
            if (isEndShopEvent) {
                eventEndMessage = context.getString(R.string.my_shop_tab_end_shop_event);
                contentText = LicenseTextBuilder.appendText(eventEndMessage, contentText);

                SpannableStringBuilder spannable = new SpannableStringBuilder(contentText);
                spannable.setSpan(
                        new ForegroundColorSpan(context.getResources().getColor(R.color.theme500)),
                        0,
                        eventEndMessage.length(),
                        0);

                articleHolder.description.setText(spannable.subSequence(0, spannable.length()));

            } else {
                articleHolder.description.setText(contentText);
            }
            // The content description always uses the plain text, including any end-of-event
            // message but without the color.
            articleHolder.description.setContentDescription(contentText);

            // publishDate is parsed with the pattern yyyyMMddHHmmss and shown in this resource's
            // format. The content description uses a separate format meant for screen readers.
            String favoriteArticleDateFormat = MujiApplication.instance.getString(R.string.date_format_favorite_store_favorite_article);

            String upDate = AppUtils.formatDate(articles.get(position).publishDate, "yyyyMMddHHmmss", favoriteArticleDateFormat);
            articleHolder.date.setText(upDate);

            // 更新日のVoiceover
            String favoriteArticleAccessibilityDateFormat = MujiApplication.instance.getString(R.string.accessibility_date_format_from_muji);
            String accessibilityUpDate = AppUtils.formatDate(articles.get(position).publishDate, "yyyyMMddHHmmss", favoriteArticleAccessibilityDateFormat);
            articleHolder.date.setContentDescription(accessibilityUpDate);

            // favorites
            if (articles.get(position).type.toUpperCase().startsWith("EVENT")
                    || articles.get(position).followCount == null) {
                // Articles whose upper-cased type starts with EVENT, and articles without a count,
                // get no follow controls.
                articleHolder.followCount.setVisibility(View.GONE);
                articleHolder.followToggle.setVisibility(View.GONE);
                articleHolder.followArea.setVisibility(View.GONE);

            } else {
                articleHolder.followToggle.setVisibility(View.VISIBLE);
                articleHolder.followCount.setVisibility(View.VISIBLE);
                articleHolder.followArea.setVisibility(View.VISIBLE);

                Integer count = articles.get(position).followCount;
                // A count of zero or less shows an empty label. From 10000 upward, counts are
                // shown in units of ten thousand with the unit string, always truncated.
                if (count > 0) {

                    if (count < 10000) {
                        articleHolder.followCount.setText(Integer.toString(count));
                        articleHolder.followCount.setContentDescription(Integer.toString(count));

                    // 万単位で小数第1位まで表示（切り捨て）
                    } else if (count < 100000) {

                        // valueOf(count, 4) divides by 10^4 exactly: 12345 becomes 1.2345,
                        // truncated to 1.2. 10000 gives 1.0, which doubleValue prints as "1.0".
                        BigDecimal result = BigDecimal.valueOf(count, 4);
                        articleHolder.followCount.setText(roundToScale(result, 1).doubleValue()
                                + context.getResources().getString(R.string.my_shop_tab_favorite_unit));
                        articleHolder.followCount.setContentDescription("" + roundToScale(result, 1).doubleValue()
                                + context.getResources().getString(R.string.accessibility_my_shop_tab_favorite_unit));

                        // 10万以上は万単位の整数表示（切り捨て）
                    } else if (count < 990000) {

                        // 123456 / 10000.0 is 12.3456, truncated to 12. stripTrailingZeros with
                        // toPlainString prints 100000 as "10" rather than in exponent form.
                        double viewValue = count / 10000.0;
                        articleHolder.followCount.setText(roundToScale(new BigDecimal(viewValue), 0).stripTrailingZeros().toPlainString()
                                + context.getResources().getString(R.string.my_shop_tab_favorite_unit));
                        articleHolder.followCount.setContentDescription("" + roundToScale(new BigDecimal(viewValue), 0).stripTrailingZeros().toPlainString()
                                + context.getResources().getString(R.string.accessibility_my_shop_tab_favorite_unit));

                    } else {
                        // From 990000 upward the label is fixed at 99 units; counts from 980000 to
                        // 989999 show 98.
                        articleHolder.followCount.setText(Integer.toString(99)
                                + context.getResources().getString(R.string.my_shop_tab_favorite_unit));
                        articleHolder.followCount.setContentDescription("" + Integer.toString(99)
                                + context.getResources().getString(R.string.accessibility_my_shop_tab_favorite_unit));
                    }
                } else {
                    articleHolder.followCount.setText("");
                    articleHolder.followCount.setContentDescription("");
                }
            }

            // Set on every bind, so a recycled card shows this article's state and a redraw after
            // a follow change picks up the new flag.
            articleHolder.followToggle.setChecked(articles.get(position).followed);

            if (articles.get(position).followed) {
                articleHolder.followToggle.setContentDescription(context.getString(R.string.accessibility_my_shop_tab_card_follower_icon_on));
            } else {
                articleHolder.followToggle.setContentDescription(context.getString(R.string.accessibility_my_shop_tab_card_follower_icon_off));
            }

            articleHolder.followToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Puts the follow area's ripple into the pressed state so the tap shows
                    // feedback on the whole area. The tap is then forwarded, so
                    // FollowClickListener on followArea does the work.
                    if (articleHolder.followArea.getBackground() instanceof RippleDrawable) {
                        RippleDrawable rippleDrawable = (RippleDrawable) articleHolder.followArea.getBackground();
                        int colorState[] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled} ;
                        rippleDrawable.setState(colorState);
                    }
                    articleHolder.followArea.performClick();
                }
            });

            articleHolder.followCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the count goes through the toggle and so through the same path.
                    articleHolder.followToggle.performClick();
                }
            });

            // FavoriteToggle
            articleHolder.followArea.setOnClickListener(new FollowClickListener(this, articleHolder, itemPosition, position));

            // Make follow block area tappable between summary and switch button
            // touchDelegateの設定（異なる複数の領域に対してのタッチを可能にする）
            final View parent = (View)articleHolder.followArea.getParent();
            // Posted so the bounds are taken after layout, when the views have their real
            // positions.
            parent.post(new Runnable() {
                public void run() {
                    Rect bounds = new Rect();
                    // 元々の、buttonを含めたTouchableな領域
                    ViewGroup ripple = (ConstraintLayout) parent.findViewById(R.id.myshop_article_card_follower_ripple_area);
                    // 元の矩形を取得
                    ripple.getHitRect(bounds);
                    // 領域を拡張したい方向の端（スイッチと概要部分の間）を設定
                    TextView base = (TextView) parent.findViewById(R.id.myshop_article_card_term);
                    // The touch area's left edge is moved to the right edge of the term text, and
                    // its bottom to the parent's bottom.
                    bounds.left = base.getRight();
                    // 矩形を下に広げる
                    bounds.bottom = parent.getBottom();

                    // Touches inside bounds on the ripple area's parent are passed to the ripple
                    // area. A view holds one touch delegate, so each bind replaces the previous
                    // one.
                    TouchDelegate touchDelegate = new TouchDelegate(bounds, ripple);
                    if (View.class.isInstance(ripple.getParent())) {
                        ((View) ripple.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            });

            // Cards without a linkUrl get no click listener, so a recycled card cannot open the
            // previous article's link.
            if (!TextUtils.isEmpty(articles.get(position).linkUrl)) {

                // Passes position as NewsCardClickListener's itemIndex and itemPosition as its
                // position, along with whether the follow toggle is hidden.
                articleHolder.clickArea.setOnClickListener(
                        new NewsCardClickListener(
                                this,
                                articles.get(position),
                                (articleHolder.followToggle.getVisibility() == View.GONE),
                                position,
                                itemPosition)
                        );

            } else {
                articleHolder.clickArea.setOnClickListener(null);
            }
        }
    }

    /**
     * Switches the toggle, the count and the follow area together, so no path into
     * FollowClickListener stays open while a request is pending.
     */
    public static void setFollowButtonsEnabled(MyShopArticleAdapter adapter, ArticleCardHolder holder, boolean enabled) {
        holder.followToggle.setEnabled(enabled);
        holder.followCount.setEnabled(enabled);
        holder.followArea.setEnabled(enabled);
    }

}
