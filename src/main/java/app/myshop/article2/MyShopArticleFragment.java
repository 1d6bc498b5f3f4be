/*
 * Shows a four-column grid of news cards fetched by NewsListRequest with "1" as its second
 * argument, and pages in more cards as the user scrolls. onResume decides from activity and
 * parent-tab flags whether to reload. A reload creates a new favorite-store request, whose
 * callback sets isEmpty and then runs the article request. The article callback either rebuilds
 * the list through bindArticleList or, for a scroll-triggered page, notifies the existing adapter
 * of the inserted range. Scroll position is kept in static fields between onPause and the next
 * bind. After the user returns from an article whose follow controls were shown, that article's
 * favorite count is re-requested and its followed flag updated.
 */
package app.myshop.article2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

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
import app.api.ApiCallback;
import app.api.ApiRequest;
import app.api.FavoriteStoreRequest;
import app.api.article.ArticleInfoRequest;
import app.api.news.NewsListRequest;
import app.util.GridSpanSizeLookup;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.News;
import net.velnebex.passport.android.view.fragment.myshop.MyShopTabFragment;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class MyShopArticleFragment extends BaseFragment {
    // MyShop Article information request
    public NewsListRequest articleLoader;
    /**
     * Created in onResume together with articleLoader, so onDestroyView checks only this field for
     * null before cancelling both.
     */
    public FavoriteStoreRequest favoriteLoader;
    // Fragment tag used as flag key
    public String fragmentTag = MyShopArticleFragment.class.getName();
    // Set when an article was clicked
    public boolean returningFromArticle;
    /**
     * Details of the last clicked article. onResume re-requests its favorite count when the
     * article's follow controls were shown.
     */
    public boolean selectedFollowHidden;
    public int selectedIndex;
    public int selectedItemPosition;
    /**
     * Assigned before returningFromArticle is set, so it is non-null whenever onResume reads its
     * newsId.
     */
    public News selectedArticle;
    // Articles array
    public List<News> articles;
    // Whether there are no favorite stores
    public boolean isEmpty;
    // Article information
    public RecyclerView articleList;
    public ProgressBar loadingBar;
    /**
     * A new request is made on each qualifying return from an article, and its reply goes to
     * favoriteCountCallback.
     */
    public ArticleInfoRequest countLoader;
    // Other
    public boolean appendPending = false;
    /**
     * Reset to 0 on each refresh. A favorite failure with no cache adds one, and an article
     * failure with no cache adds one. For example, both failing uncached reaches 2 and shows the
     * error message.
     */
    public int errorCount = 0;
    /**
     * Set true on both article failure paths and false on success. While it is true, the scroll
     * listener will not start a page load.
     */
    public boolean refreshing;
    public LinearLayoutManager layoutManager;
    /**
     * Static, so it is shared by every instance of this class and outlives a recreated view until
     * onDestroy zeroes it.
     */
    public static int savedScrollPosition;
    public static int savedScrollOffset;
    /**
     * One past the number of bound articles, e.g. 20 articles give 21. The append branch copies
     * from index nextLoadPosition-1 onward.
     */
    public int nextLoadPosition;
    /**
     * Blocks further page requests while one is in flight. Only the success path clears it.
     */
    public boolean loadingMore;

    // API callbacks
    public ApiRequest.ApiCallback favoriteCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int statusCode) {
            // Each favorite outcome sets isEmpty and then starts the article request, so the list
            // is never bound before isEmpty is decided.
            w.W();

            /** Check empty state. */
            List<FavoriteStore> favorites = favoriteLoader.getCachedFavoriteStores();

            // A null cache means the favorite state is unknown. It is shown as not empty and
            // counted as one error toward the message threshold.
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

            // A successful reply with a null result counts as having no favorite stores.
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

    public ApiRequest.ApiCallback articleCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int statusCode) {
            w.W();

            // After a failure, paging stays blocked until a later successful article reply clears
            // this.
            refreshing = true;
            loadingBar.setVisibility(View.GONE);
            ((MainActivity)getActivity()).showProgress(false);
            // Falls back to the cached list, which may be null. bindArticleList is still called
            // and hands that null to the adapter.
            articles = articleLoader.getCachedNewsList();

            // The increment runs only when articles is null, because && short-circuits. A cached
            // list therefore never moves the counter.
            if(articles == null && ++errorCount >= 2) {
                showErrorMessage(getString(R.string.api_error_message_failed_get_data));
            }

            bindArticleList(MyShopArticleFragment.this);
        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();

            refreshing = false;
            articles = articleLoader.getResult();
            loadingBar.setVisibility(View.GONE);
            ((MainActivity)getActivity()).showProgress(false);

            // Set only by the scroll listener, so this branch handles a page load and the else
            // branch handles a full reload.
            if (appendPending) {
                // Add more articles
                List<News> addList = new ArrayList<>();
                // Trace: 20 bound, nextLoadPosition 21, result now 40 long. i runs 20..39, giving
                // 20 items, inserted at adapter position 21, and nextLoadPosition becomes 41. This
                // relies on getResult holding earlier items before the new page.
                for (int i=nextLoadPosition-1; i<articles.size(); i++) {
                    addList.add(articles.get(i));
                }
                // Notifying the existing adapter, instead of rebinding, keeps the current scroll
                // position during paging.
                articleList.getAdapter().notifyItemRangeInserted(nextLoadPosition, addList.size());
                nextLoadPosition = articles.size() + 1;
                appendPending = false;
                loadingMore = false;
            } else {
                // Load and bind list
                bindArticleList(MyShopArticleFragment.this);
            }
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();

            refreshing = true;
            loadingBar.setVisibility(View.GONE);
            ((MainActivity)getActivity()).showProgress(false);
            articles = articleLoader.getCachedNewsList();

            if(articles == null && ++errorCount >= 2) {
                showErrorMessage(getString(R.string.api_error_message_failed_get_data));
            }

            bindArticleList(MyShopArticleFragment.this);
        }

    };

    // Behavior callbacks
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) { }

        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            /** Load more cards if scrolled to bottom and more available. */
            if (!recyclerView.canScrollVertically(1)) {
                if (articleLoader.hasMore && !refreshing && !loadingMore) {
                    loadingMore = true;
                    loadingBar.setVisibility(View.VISIBLE);
                    appendPending = true;
                    // Running the same loader again with appendPending set sends its success to
                    // the append branch.
                    articleLoader.execute();
                }
            }
        }
    };

    public SearchClickListener searchCallback = new SearchClickListener() {
        @Override public void onSearchClick() {
            Intent intent = new Intent(getActivity(), ModalActivity.class);
            intent.putExtra("fragmentClass", ShopSearchFragment.class);
            // Opens the shop search screen inside ModalActivity, which gets the fragment class as
            // an extra, with request code 110.
            startActivityForResult(intent, 110);
        }
    };

    public ArticleClickListener articleClickCallback = new ArticleClickListener() {
        @Override public void onArticleClick(News article, boolean followHidden, int index, int position) {
            // substring(2, 8) needs a publishDate of at least 8 characters and takes indices 2 to 7.
            if (!TextUtils.isEmpty(article.newsId) && !TextUtils.isEmpty(article.publishDate)) {
                TrackingEvent event = new TrackingEvent();
                // The event built here is not passed on within this method.
                event.eventId = article.publishDate.substring(2, 8) + "_" + article.newsId;
                event.contributor = getString(R.string.from_muji_article_contributor);
            }
            selectedArticle = article;
            selectedFollowHidden = followHidden;
            selectedIndex = index;
            selectedItemPosition = position;
            // Makes the next onResume skip the full reload and, if follow controls were shown,
            // request this article's favorite count instead.
            returningFromArticle = true;
        }
    };

    public FollowStateListener tabCallback = new FollowStateListener() {
        @Override public void onFollowStateChanged() {
            if (getParentFragment() instanceof MyShopTabFragment) {
                MyShopTabFragment target = (MyShopTabFragment) getParentFragment();
                // Sets the default flag of every tab and then clears this tab's own, so only the
                // other tabs keep it set.
                target.setAllTabFlagDefaults(true);
                target.setTabFlagDefault(fragmentTag, false);
            }
        }
    };

    // Lifecycle
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_shop_tab_article, container, false);

        articleList = view.findViewById(R.id.my_shop_tab_article_recycler);
        loadingBar = view.findViewById(R.id.my_shop_tab_article_card_loading);
        // The listener is attached each time the view is created, because the RecyclerView is new
        // each time.
        articleList.addOnScrollListener(scrollListener);

        return view;
    }

    @Override public void onResume() {
        MainActivity parentActivity = (MainActivity)getActivity();
        boolean refresh;
        MyShopTabFragment parentFragment;
        boolean parentFragmentFlag = true;
        boolean parentFragmentTabEnabled = false;

        // With no MyShopTabFragment parent, parentFragmentFlag stays true and
        // parentFragmentTabEnabled stays false.
        if (getParentFragment() instanceof MyShopTabFragment) {
            parentFragment = (MyShopTabFragment)getParentFragment();
            parentFragmentTabEnabled = parentFragment.isTabFlagEnabled(fragmentTag);
            parentFragmentFlag = parentFragment.isTabFlagSet(fragmentTag);
        } else {
            parentFragment = null;
        }
        // An article's favorite count is re-requested only when its follow controls were shown.
        if (returningFromArticle && !selectedFollowHidden) {
            // Refresh the favorite state of the clicked article
            countLoader = new ArticleInfoRequest(getContext());
            countLoader.requestCount(selectedArticle.newsId, favoriteCountCallback);
        }

        // Refreshes when the parent enabled this tab, or when no activity flag, return from an
        // article or cleared tab flag holds it back. Without a parent fragment, only the activity
        // flag and returningFromArticle decide.
        refresh = parentFragmentTabEnabled || !(parentActivity.isFlagSet(fragmentTag) || returningFromArticle || !parentFragmentFlag);

        if (refresh) {
            // Replacing both loaders drops the old request objects. The paging fields reset below
            // so a new page cannot append to a stale count.
            articleLoader = new NewsListRequest(getContext(), "1");
            articleLoader.callback = articleCallback;
            favoriteLoader = new FavoriteStoreRequest(getContext());
            favoriteLoader.callback = favoriteCallback;
            parentActivity.showProgress(true);
            loadingMore = false;
            appendPending = false;
            errorCount = 0;

            // Only the favorite request starts here. The article request follows from
            // favoriteCallback.
            favoriteLoader.execute();

            if (getParentFragment() instanceof MyShopTabFragment) {
                parentFragment = (MyShopTabFragment) getParentFragment();
                parentFragment.setTabFlagDefault(fragmentTag, false);
            }
        } else if (returningFromArticle && parentFragment != null) {
            // Returning from an article without a reload clears all of the parent's tab flags.
            parentFragment.setAllTabFlags(false);
        }

        // Cleared on every resume, so the next resume reloads only if something sets these flags
        // again or the parent enables the tab.
        returningFromArticle = false;
        parentActivity.setFlag(fragmentTag, false);
        if (parentFragment != null) {
            parentFragment.setTabFlag(fragmentTag, false);
        }

        super.onResume();
    }

    @Override
    public void onScreenShown() {
    }

    @Override public void onPause() {

        // The GridLayoutManager set in bindArticleList is a LinearLayoutManager subclass, so this
        // cast holds. Before any bind it is null, which the check handles.
        layoutManager = (LinearLayoutManager)articleList.getLayoutManager();
        if (layoutManager != null) {
            savedScrollPosition = layoutManager.findFirstVisibleItemPosition();
            View scrollingIndicator = articleList.getChildAt(0);
            // Offset of the first visible child from the top padding, e.g. child top 40 with
            // padding 16 saves 24.
            savedScrollOffset = scrollingIndicator != null ? scrollingIndicator.getTop() - articleList.getPaddingTop() : 0;
        }

        super.onPause();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // A reply after the view is gone has no page to show on.
        if (favoriteLoader != null) {
            favoriteLoader.cancel();
            articleLoader.cancel();
        }

        if (this.getParentFragment() instanceof MyShopTabFragment) {
            MyShopTabFragment parentFragment = (MyShopTabFragment) this.getParentFragment();
            // Sets this tab's default flag in the parent once its view is gone.
            parentFragment.setTabFlagDefault(fragmentTag, true);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // A destroyed fragment forgets its scroll position, so a new instance starts at the top.
        savedScrollPosition = 0;
        savedScrollOffset = 0;

    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity activity = (MainActivity)getActivity();

        if (activity != null) {
            // The activity may be null here, so this is guarded. onResume casts it without a
            // check.
            activity.setFlag(fragmentTag, false);
        }

        MyShopTabFragment parentFragment;

        if (this.getParentFragment() instanceof MyShopTabFragment) {
            parentFragment = (MyShopTabFragment) this.getParentFragment();
            parentFragment.setTabFlag(fragmentTag, false);
        }
    }

    /**
     * Static and given the fragment explicitly. Each call builds a new layout manager and adapter,
     * then restores the saved scroll position.
     */
    public static void bindArticleList(MyShopArticleFragment self) {

        self.articleList.setVisibility(View.VISIBLE);

        /* Show grid. */
        self.articleList.setHasFixedSize(true);
        self.articleList.setNestedScrollingEnabled(false);
        GridLayoutManager mgr = new GridLayoutManager(self.getContext(), 4);
        mgr.setSpanSizeLookup(new GridSpanSizeLookup(4, 2));
        self.articleList.setLayoutManager(mgr);

        // The adapter receives isEmpty and all three listeners. articles may be null after an
        // uncached failure.
        MyShopArticleAdapter articleAdapter = new MyShopArticleAdapter(self.getContext(), self.articles,
                self.isEmpty, self.searchCallback, self.articleClickCallback, self.tabCallback);

        self.articleList.setAdapter(articleAdapter);

        if (self.articles != null) {
            // Restore old position and offset, capping the position at 19
            LinearLayoutManager lm = (LinearLayoutManager) self.articleList.getLayoutManager();
            // Trace: a saved position of 35 becomes 19, and 7 stays 7. The saved offset is applied
            // unchanged either way.
            int newPosition = (MyShopArticleFragment.savedScrollPosition >= 20) ? 19 : MyShopArticleFragment.savedScrollPosition;
            lm.scrollToPositionWithOffset(newPosition, MyShopArticleFragment.savedScrollOffset);
            // Paging counts from here, e.g. 20 articles give 21.
            self.nextLoadPosition = self.articles.size() + 1;
        }
        // Runs after setAdapter, on the adapter just attached.
        self.articleList.getAdapter().notifyDataSetChanged();
    }

    public ApiCallback favoriteCountCallback = new ApiCallback() {
        @Override
        public void onError(int statusCode) {
            w.W();

        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            try {
                // getInt throws JSONException if "count" is missing or not numeric. The catch then
                // leaves the article unchanged.
                int count = response.getInt("count");
                // A count of 0 marks the clicked article unfavorited, and any other count
                // favorited. selectedIndex indexes articles, and selectedItemPosition the adapter
                // row.
                if (count == 0) {
                    // Relies on articles still being the list the click came from, with
                    // selectedIndex inside its range.
                    articles.get(MyShopArticleFragment.this.selectedIndex).followed = false;
                    articleList.getAdapter().notifyItemChanged(selectedItemPosition);
                } else {
                    articles.get(MyShopArticleFragment.this.selectedIndex).followed = true;
                    articleList.getAdapter().notifyItemChanged(selectedItemPosition);
                }
            } catch (JSONException e) {
                w.W();
                e.getLocalizedMessage();
            }

        }

        @Override
        public void onFailure(String m) {
            // Only onSuccess changes state. Errors and failures leave the followed flag as it was.
            w.W();
        }

    };
}
