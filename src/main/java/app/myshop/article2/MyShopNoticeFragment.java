/*
 * Fetches a grid of news with "3" as the NewsListRequest argument and binds it through
 * bindNoticeList. Each resume checks activity and parent-tab flags. A reload first asks for
 * favorite stores to set isEmpty, and that callback then starts the news request. A successful
 * news reply either rebuilds the list or, during scroll paging, inserts the new range into the
 * existing adapter. Every list, fresh or cached, goes through prepareNewsList before it is bound.
 * Scroll position is saved in static fields on pause and restored on the next bind.
 */
package app.myshop.article2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.y.w;

import app.base.BaseFragment;

import app.myshop.article.ArticleClickListener;
import app.myshop.article.FollowStateListener;
import app.myshop.article.MyShopArticleAdapter;
import app.myshop.article.SearchClickListener;

import app.loyalty.model.tracking.TrackingEvent;
import app.api.ApiRequest;
import app.api.FavoriteStoreRequest;
import app.api.news.NewsListRequest;
import app.util.GridSpanSizeLookup;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.News;

import static net.velnebex.passport.android.model.News.prepareNewsList;
import net.velnebex.passport.android.view.fragment.myshop.MyShopTabFragment;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Notice tab with the same loading flow as MyShopArticleFragment, plus a text shown when the list
 * is empty while favorite stores exist. Clicks here set returningFromArticle but keep no selected
 * article.
 */
public class MyShopNoticeFragment extends BaseFragment {

    // Fragment tag used as flag key
    public String fragmentTag = MyShopNoticeFragment.class.getName();

    // MyShop article list request
    public NewsListRequest articleLoader;
    // Favorite stores request
    public FavoriteStoreRequest favoriteLoader;
    /**
     * Set by a card click, and read and cleared on the next onResume, so it suppresses exactly one
     * reload.
     */
    public boolean returningFromArticle;
    public List<News> articles; // お知らせ article
    // Whether there are no favorite stores
    public boolean isEmpty;


    // Article information
    public RecyclerView articleList;
    public ProgressBar loadingBar;
    /**
     * Shown only when the fetched list is empty while favorite stores exist.
     */
    public TextView emptyText;
    public LinearLayoutManager layoutManager;
    /**
     * Guards against a second page request while one is in flight. Only a successful reply clears
     * it.
     */
    public boolean loadingMore; // more article

    // Other
    public boolean appendPending = false;
    public boolean refreshing;
    /**
     * Reset to 0 on each reload. An uncached favorite failure and an uncached news failure each
     * add one, and reaching 2 shows the error message.
     */
    public int errorCount = 0;
    /**
     * Static, so shared across instances of this class until onDestroy zeroes it.
     */
    public static int savedScrollPosition;
    public static int savedScrollOffset;
    /**
     * One past the bound article count. The append loop starts at index nextLoadPosition-1.
     */
    public int nextLoadPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout as the article tab. The empty-text view is also looked up here.
        View view = inflater.inflate(R.layout.fragment_my_shop_tab_article, container, false);

        emptyText =  view.findViewById(R.id.my_shop_no_item_text_view);
        articleList = view.findViewById(R.id.my_shop_tab_article_recycler);
        loadingBar = view.findViewById(R.id.my_shop_tab_article_card_loading);
        articleList.addOnScrollListener(scrollListener);

        return view;
    }

    @Override public void onResume() {
        MainActivity parentActivity = (MainActivity)getActivity();
        boolean refresh;
        MyShopTabFragment parentFragment;
        boolean parentFragmentTabEnabled = false;
        boolean parentFragmentFlag = true;

        if (getParentFragment() instanceof MyShopTabFragment) {
            parentFragment = (MyShopTabFragment) getParentFragment();
            parentFragmentTabEnabled = parentFragment.isTabFlagEnabled(fragmentTag);
            // The class name equals fragmentTag, so the same key is queried in both calls.
            parentFragmentFlag = parentFragment.isTabFlagSet(MyShopNoticeFragment.class.getName());
        } else {
            parentFragment = null;
        }
        // Refreshes when the parent enabled this tab, or when no activity flag, return from an
        // article or cleared tab flag holds it back.
        refresh = parentFragmentTabEnabled || !(parentActivity.isFlagSet(fragmentTag) || returningFromArticle || !parentFragmentFlag);

        if(refresh) {
            // New loaders replace any earlier ones. Paging state and errorCount reset below so the
            // fresh pair starts clean.
            articleLoader = new NewsListRequest(getContext(), "3");
            articleLoader.callback = articleCallback;
            favoriteLoader = new FavoriteStoreRequest(getContext());
            favoriteLoader.callback = favoriteCallback;
            parentActivity.showProgress(true);
            loadingMore = false;
            appendPending = false;
            errorCount = 0;

            // Only the favorite request runs here, so isEmpty is set before the news list is
            // bound.
            favoriteLoader.execute();

            if(getParentFragment() instanceof MyShopTabFragment) {
                parentFragment = (MyShopTabFragment) getParentFragment();
                parentFragment.setTabFlagDefault(fragmentTag, false);
            }

        } else if (returningFromArticle && parentFragment != null) {
            // Returning from a notice without reloading clears all of the parent's tab flags.
            parentFragment.setAllTabFlags(false);
        }

        returningFromArticle = false;
        // Writes the flag maps directly, keyed by the class name, which equals fragmentTag.
        parentActivity.flagMap.put(MyShopNoticeFragment.class.getName(), false);
        if(parentFragment != null) {
            parentFragment.tabFlags.put(MyShopNoticeFragment.class.getName(), false);
        }

        super.onResume();
    }

    @Override
    public void onScreenShown() {}

    @Override
    public void onPause() {
        // After a bind the manager is a GridLayoutManager, which this cast accepts. Before a bind
        // it is null and nothing is saved.
        layoutManager = (LinearLayoutManager)articleList.getLayoutManager();
        if (layoutManager != null) {
            savedScrollPosition = layoutManager.findFirstVisibleItemPosition();
            View scrollingIndicator = articleList.getChildAt(0);
            // For example, a first child at top 40 with padding 16 saves an offset of 24.
            savedScrollOffset = scrollingIndicator != null ? scrollingIndicator.getTop() - articleList.getPaddingTop() : 0;
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply after the view is gone has no page to show on.
        if (favoriteLoader != null) {
            // Both loaders are created together, so the null check on one covers the other.
            favoriteLoader.cancel();
            articleLoader.cancel();
        }

        if (this.getParentFragment() instanceof MyShopTabFragment) {
            MyShopTabFragment parentFragment = (MyShopTabFragment) this.getParentFragment();
            parentFragment.setTabFlagDefault(fragmentTag, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Zeroed so a new instance of this class starts at the top.
        savedScrollPosition = 0;
        savedScrollOffset = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clears this tag's activity flag and, under a MyShopTabFragment, its tab flag.
        super.onCreate(savedInstanceState);

        MainActivity activity = (MainActivity)getActivity();

        if (activity != null) {
            activity.setFlag(fragmentTag, false);
        }

        MyShopTabFragment parentFragment;

        if (this.getParentFragment() instanceof MyShopTabFragment) {
            parentFragment = (MyShopTabFragment) this.getParentFragment();
            parentFragment.setTabFlag(fragmentTag, false);
        }
    }

    // Behavior callbacks
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) { }

        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            /** Load more cards if scrolled to bottom and more available. */
            if (!recyclerView.canScrollVertically(1)) {
                // Paging starts only when the loader reports more, no failure is pending and no
                // page is already loading.
                if (articleLoader.hasMore && !refreshing && !loadingMore) {
                    loadingMore = true;
                    loadingBar.setVisibility(View.VISIBLE);
                    appendPending = true;
                    // The same loader runs again. appendPending sends its success to the
                    // range-insert branch.
                    articleLoader.execute();
                }
            }
        }
    };

    public SearchClickListener searchCallback = new SearchClickListener() {
        @Override public void onSearchClick() {
            Intent intent = new Intent(getActivity(), ModalActivity.class);
            intent.putExtra("fragmentClass", ShopSearchFragment.class);
            // The shop search screen opens in ModalActivity with request code 110.
            startActivityForResult(intent, 110);
        }
    };

    public ArticleClickListener articleClickCallback = new ArticleClickListener() {
        // The last three parameters are not used here.
        @Override public void onArticleClick(News article, boolean followHidden, int position, int item) {
            if (!TextUtils.isEmpty(article.newsId) && !TextUtils.isEmpty(article.publishDate)) {
                TrackingEvent event = new TrackingEvent();
                // publishDate must have at least 8 characters. Indices 2 to 7 form the label's first
                // part.
                event.eventId = article.publishDate.substring(2, 8) + "_" + article.newsId;
                event.contributor = getString(R.string.from_muji_article_contributor);
            }

            // Suppresses the reload on the next onResume. No count request follows, since no
            // article is kept.
            returningFromArticle = true;
        }
    };

    public FollowStateListener tabCallback = new FollowStateListener() {
        @Override public void onFollowStateChanged() {
            if (getParentFragment() instanceof MyShopTabFragment) {
                MyShopTabFragment target = (MyShopTabFragment) getParentFragment();
                // Every tab's default flag is set, then this tab's own is cleared.
                target.setAllTabFlagDefaults(true);
                target.setTabFlagDefault(fragmentTag, false);
            }
        }
    };

    // API callbacks
    public ApiRequest.ApiCallback favoriteCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int statusCode) {
            w.W();
            /** Check empty state. */
            List<FavoriteStore> favorites = favoriteLoader.getCachedFavoriteStores();

            // A cached favorite list decides isEmpty. With no cache the state counts as not empty
            // and one error is recorded.
            if (favorites != null) {
                isEmpty = favorites.size() == 0;
            } else {
                isEmpty = false;
                errorCount++;
            }

            /** Load articles information. */
            articleLoader.execute();
        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            /** Check empty state. */
            List<FavoriteStore> favorites = favoriteLoader.getResult();

            // A successful reply with a null result counts as no favorite stores.
            isEmpty = favorites == null || favorites.size() == 0;

            /** Load articles information. */
            articleLoader.execute();
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();

            /** Check empty state. */
            List<FavoriteStore> favorites = favoriteLoader.getCachedFavoriteStores();

            if (favorites != null) {
                isEmpty = favorites.size() == 0;
            } else {
                isEmpty = false;
                errorCount++;
            }

            /** Load articles information. */
            articleLoader.execute();
        }
    };


    // Callbacks
    public ApiRequest.ApiCallback articleCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int statusCode) { // お知らせ Get data failed
            w.W();
            refreshing = true;
            loadingBar.setVisibility(View.GONE);
            ((MainActivity)getActivity()).showProgress(false);
            articles = articleLoader.getCachedNewsList();
            // errorCount increases only when no cached list exists.
            if(articles == null ) {
                if( ++errorCount >= 2 ){
                    showErrorMessage(getString(R.string.api_error_message_failed_get_data));
                }
            }
            else {
                // The cached list goes through the same preparation as a fresh reply before
                // binding.
                prepareNewsList(articles);
            }
            bindNoticeList(MyShopNoticeFragment.this);
        }

        @Override
        public void onSuccess(JSONObject response) {// お知らせ Get data success
            w.W();
            refreshing = false;
            List<News> tmpArticles = articleLoader.getResult();
            // Prepared before being assigned, so articles is never left holding an unprepared
            // result.
            prepareNewsList(tmpArticles);
            articles = tmpArticles;
            loadingBar.setVisibility(View.GONE);
            ((MainActivity)getActivity()).showProgress(false);

            if (appendPending) {
                // Add more articles
                List<News> addList = new ArrayList<>();
                // Trace: nextLoadPosition 21 and a result of 35 give i 20..34, so 15 items are
                // inserted at position 21 and nextLoadPosition becomes 36.
                for (int i=nextLoadPosition-1; i<articles.size(); i++) {
                    addList.add(articles.get(i));
                }
                articleList.getAdapter().notifyItemRangeInserted(nextLoadPosition, addList.size());
                nextLoadPosition = articles.size() + 1;
                appendPending = false;
                loadingMore = false;
            } else {
                // Not paging, so the whole list is rebuilt, including the empty-text check.
                bindNoticeList(MyShopNoticeFragment.this);
            }
        }

        @Override
        public void onFailure(ApiRequest<?> request) {// お知らせ Get data failed
            w.W();

            refreshing = true;
            loadingBar.setVisibility(View.GONE);
            ((MainActivity)getActivity()).showProgress(false);
            articles = articleLoader.getCachedNewsList();



            // A null cached list leaves articles null, and bindNoticeList then skips the
            // empty-text and scroll steps.
            if(articles == null ) {
                if( ++errorCount >= 2 ){
                    showErrorMessage(getString(R.string.api_error_message_failed_get_data));
                }
            }
            else {
                prepareNewsList(articles);
            }

            bindNoticeList(MyShopNoticeFragment.this);


        }

    };

    /**
     * Static and given the fragment. Each call rebuilds the layout manager and adapter, sets the
     * empty text, then restores the saved scroll position.
     */
    public static void bindNoticeList(MyShopNoticeFragment self) {
        self.articleList.setVisibility(View.VISIBLE);
        self.articleList.setHasFixedSize(true);
        self.articleList.setNestedScrollingEnabled(false);
        GridLayoutManager mgr = new GridLayoutManager(self.getContext(), 4);
        mgr.setSpanSizeLookup(new GridSpanSizeLookup(4, 2));
        self.articleList.setLayoutManager(mgr);

        MyShopArticleAdapter articleAdapter = new MyShopArticleAdapter(
                self.getContext(), self.articles, self.isEmpty, self.searchCallback,
        self.articleClickCallback, self.tabCallback);

        self.articleList.setAdapter(articleAdapter);

        List<News> articles = self.articles;
        if (articles != null) {
            // Cases: an empty list with favorite stores shows the text, an empty list without
            // favorites hides it, and a non-empty list hides it. A null list leaves it as it was.
            if (articles.size() == 0 && !self.isEmpty) {
                self.emptyText.setText(self.getString(R.string.my_shop_tab_no_shop_event));
                self.emptyText.setContentDescription(self.getString(R.string.accessibility_my_shop_tab_no_shop_event));
                self.emptyText.setVisibility(View.VISIBLE);
            } else {
                self.emptyText.setVisibility(View.GONE);
            }

            // Restore old position and offset, capping the position at 19
            LinearLayoutManager lm = (LinearLayoutManager) self.articleList.getLayoutManager();
            // Positions 20 and above become 19, e.g. 42 gives 19. The offset is kept as saved.
            int newPosition = (MyShopNoticeFragment.savedScrollPosition >= 20) ? 19 : MyShopNoticeFragment.savedScrollPosition;
            lm.scrollToPositionWithOffset(newPosition, MyShopNoticeFragment.savedScrollOffset);
            // Resets the paging start, e.g. 10 notices give 11.
            self.nextLoadPosition = articles.size() + 1;
        }
        // Runs after the new adapter is attached, so it refreshes that adapter.
        self.articleList.getAdapter().notifyDataSetChanged();
    }
}
