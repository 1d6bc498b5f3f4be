/*
 * Shows a four-span grid of articles and nearby-info banners for followed shops, loaded as a chain
 * whenever onResume decides to reload: favorite stores, then nearby info for their shop codes,
 * then articles. Each failure falls back so that the chain still reaches articleCallback.
 * refreshArticleList rebuilds the adapter for a full load, while a scroll to the bottom fetches
 * another page that articleCallback inserts at nextItemIndex. Reloading depends on flags keyed by
 * tag in MainActivity and the parent MyShopTabFragment, plus hasPendingArticle, which an article
 * tap sets. Scroll position is saved statically on pause and reapplied on rebuild.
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

import app.api.ApiRequest;
import app.api.FavoriteStoreRequest;
import app.api.ApiCallback;
import app.api.article.ArticleInfoRequest;
import app.api.news.NewsListRequest;
import app.util.GridSpanSizeLookup;
import app.loyalty.model.tracking.TrackingEvent;
import app.base.BaseFragment;
import app.myshop.article.ArticleAdapterListener;
import app.myshop.article.ArticleClickListener;
import app.myshop.article.FollowStateListener;
import app.myshop.article.MyShopStoreArticleAdapter;
import app.myshop.article.SearchClickListener;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.News;
import net.velnebex.passport.android.view.fragment.myshop.MyShopTabFragment;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import shared.app.android.core.api.nearby.NearbyInfoLoader;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Fragment listing articles for the My Shop tab. On resume it loads favorite stores first, then
 * the article list. When the list is scrolled to the bottom it appends further pages.
 */
public class MyShopStoreArticleFragment extends BaseFragment {

    /**
     * Rebuilt from the favorite stores' names in every favoriteStoreCallback branch, and cleared
     * first so a second load does not duplicate names.
     */
    public List<String> favoriteStoreNames = new ArrayList<>();
    /**
     * Replaced, never appended to, by each article response. It may be null when the request fails
     * and nothing is cached, and refreshArticleList then skips the empty-message and paging setup.
     */
    public List<News> newsList;
    /**
     * A non-empty list means banners are shown, which shifts every article's adapter position by
     * one more. It becomes null only when favorites fail with no cache.
     */
    public List<Object> nearbyInfoList = new ArrayList<>();
    public List<FavoriteStore> favoriteStores;
    /**
     * isLoadingMore keeps page loads from overlapping. isAppendingPage tells articleCallback
     * whether a reply is a page to insert or a full list to rebuild. onResume resets both before a
     * reload.
     */
    public boolean isLoadingMore;
    public boolean isAppendingPage = false;
    /**
     * Set by the article failure paths and cleared by a success; while it is true, reaching the
     * bottom loads no further page.
     */
    public boolean isFromCache;
    /**
     * True when the favorite stores came back empty; it hides the empty-list text and is passed to
     * the adapter.
     */
    public boolean hasNoFavorites;
    /**
     * Static, so the saved scroll state outlives this instance and is restored by the next one.
     * onDestroy resets both values to 0.
     */
    public static int scrollPosition;
    public static int scrollOffset;
    public int selectedIndex;
    /**
     * Adapter position where the next page of articles is inserted. It is the article count plus
     * one, plus one more when banner items exist: 10 articles with banners gives 12.
     */
    public int nextItemIndex;
    public int selectedItemPosition;
    /**
     * Set only together with selectedArticle in onArticleClick and cleared at the end of every
     * onResume, so it covers exactly one return to this screen.
     */
    public boolean hasPendingArticle;
    public News selectedArticle;
    public boolean selectedFollowHidden;
    /**
     * Key under which this fragment's reload flags are stored in MainActivity and in the parent
     * MyShopTabFragment.
     */
    public String tag = MyShopStoreArticleFragment.class.getName();

    //UI
    public View rootView;
    /**
     * Assigned only in onPause, from the recycler's current layout manager.
     */
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public ProgressBar loadingBar;
    public TextView emptyTextView;

    //Request
    public NewsListRequest newsListRequest;
    public ArticleInfoRequest articleInfoRequest;
    public FavoriteStoreRequest favoriteStoreRequest;
    /**
     * Created afresh by each loadNearbyInfo call that has followed shops; onDestroyView cancels it
     * when it exists.
     */
    public NearbyInfoLoader nearbyInfoLoader;

    /**
     * Rebuilds the layout manager and adapter from the current fields. Full loads and failed loads
     * come through here; page appends are handled in articleCallback instead.
     */
    public static void refreshArticleList(MyShopStoreArticleFragment myShopArticleFragment2) {
        // The list is made visible on every rebuild, including failed loads that have no articles.
        myShopArticleFragment2.recyclerView.setVisibility(View.VISIBLE);
        myShopArticleFragment2.recyclerView.setHasFixedSize(true);
        myShopArticleFragment2.recyclerView.setNestedScrollingEnabled(false);
        // Four spans per row. The lookup gets the banner flag and article count so it can size
        // each item.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(myShopArticleFragment2.getContext(), 4);
        // dataSize stays 0 for a null list, so the span lookup still gets a valid count.
        int dataSize = 0;
        if (myShopArticleFragment2.newsList != null) {
            dataSize = myShopArticleFragment2.newsList.size();
        }
        boolean hasBanner = myShopArticleFragment2.nearbyInfoList != null && myShopArticleFragment2.nearbyInfoList.size() > 0;
        gridLayoutManager.setSpanSizeLookup(new GridSpanSizeLookup(4, 2, hasBanner, dataSize));
        myShopArticleFragment2.recyclerView.setLayoutManager(gridLayoutManager);
        // A new adapter is built on every full load from the current lists and listeners. The old
        // scroll state goes with the old adapter and is restored from the static fields below.
        MyShopStoreArticleAdapter storeArticleAdapter = new MyShopStoreArticleAdapter(myShopArticleFragment2.getContext(), myShopArticleFragment2.newsList, myShopArticleFragment2.nearbyInfoList, myShopArticleFragment2.hasNoFavorites, myShopArticleFragment2.searchClickListener, myShopArticleFragment2.articleClickListener, myShopArticleFragment2.articleAdapterListener, myShopArticleFragment2.myShopTabCallback);
        myShopArticleFragment2.recyclerView.setAdapter(storeArticleAdapter);
        // A null newsList leaves the empty message and nextItemIndex unchanged.
        if (myShopArticleFragment2.newsList != null) {
            //Show empty message
            if (myShopArticleFragment2.newsList.size() == 0 && !hasBanner && !myShopArticleFragment2.hasNoFavorites) {
                // The text shows only for an empty list with no banners while at least one shop is
                // followed; with no followed shops it stays hidden.
                myShopArticleFragment2.emptyTextView.setText(myShopArticleFragment2.getString(R.string.my_shop_tab_no_shop_newsletter));
                myShopArticleFragment2.emptyTextView.setContentDescription(myShopArticleFragment2.getString(R.string.accessibility_my_shop_tab_no_shop_newsletter));
                myShopArticleFragment2.emptyTextView.setVisibility(View.VISIBLE);
            } else {
                myShopArticleFragment2.emptyTextView.setVisibility(View.GONE);
            }
            // This cast works because GridLayoutManager extends LinearLayoutManager.
            LinearLayoutManager lm = (LinearLayoutManager) myShopArticleFragment2.recyclerView.getLayoutManager();
            // The saved position is capped at 19, so a saved position of 25 is passed as 19 with
            // the saved offset.
            lm.scrollToPositionWithOffset(scrollPosition >= 20 ? 19 : scrollPosition, scrollOffset);
            int newItemIndex = myShopArticleFragment2.newsList.size();
            // One extra item, plus one more when banner items are shown
            myShopArticleFragment2.nextItemIndex = hasBanner ? (newItemIndex + 1 + 1) : (newItemIndex + 1);
        }
        // The whole list is rebound after the layout manager, the adapter and the scroll target
        // are set.
        myShopArticleFragment2.recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Fires on every scroll step; only the bottom-edge check below can start a page load.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // canScrollVertically(1) returning false means the list is at its bottom edge.
            if (!recyclerView.canScrollVertically(1)) {
                // No paging while cached data is shown or when no more pages exist. isLoadingMore
                // stops repeated scroll events from starting overlapping loads until
                // articleCallback clears it.
                if (newsListRequest.hasMore && !isFromCache) {
                    if (isLoadingMore == false) {
                        isLoadingMore = true;
                        loadingBar.setVisibility(View.VISIBLE);
                        // Tells articleCallback to append the new page rather than rebuild the
                        // list.
                        isAppendingPage = true;
                        // The same newsListRequest object is executed again, and its hasMore
                        // decides when paging stops; the reply arrives in articleCallback with
                        // isAppendingPage set.
                        newsListRequest.execute();
                    }
                }
            }
        }
    };

    @Override
    public void onScreenShown() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this tag as false in the activity and, when nested in MyShopTabFragment, in
        // the parent, because onResume reads both to decide whether to reload.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setFlag(tag, false);
        }
        if (getParentFragment() instanceof MyShopTabFragment) {
            ((MyShopTabFragment) getParentFragment()).setTabFlag(tag, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_shop_tab_article, container, false);
        emptyTextView = rootView.findViewById(R.id.my_shop_no_item_text_view);
        recyclerView = rootView.findViewById(R.id.my_shop_tab_article_recycler);
        loadingBar = rootView.findViewById(R.id.my_shop_tab_article_card_loading);
        // The listener is added to each newly inflated RecyclerView, since a new one is created
        // whenever the fragment's view is recreated.
        recyclerView.addOnScrollListener(scrollListener);
        return rootView;
    }

    public SearchClickListener searchClickListener = new SearchClickListener() {
        @Override
        public void onSearchClick() {
            // ShopSearchFragment opens inside ModalActivity, named through the fragmentClass
            // extra, and is started for a result with request code 110.
            Intent intent = new Intent(getActivity(), ModalActivity.class);
            intent.putExtra("fragmentClass", ShopSearchFragment.class);
            startActivityForResult(intent, 110);
        }
    };

    public ArticleAdapterListener articleAdapterListener = new ArticleAdapterListener() {
    };

    public ArticleClickListener articleClickListener = new ArticleClickListener() {
        @Override
        public void onArticleClick(News selectedNews, boolean followHidden, int index, int position) {
            // The event id is characters 2 to 7 of publishDate plus "_" and the article code.
            // publishDate must have at least 8 characters or substring throws; "12345678" with
            // code "A1" gives "345678_A1".
            if (!TextUtils.isEmpty(selectedNews.newsId) && !TextUtils.isEmpty(selectedNews.publishDate)) {
                TrackingEvent event = new TrackingEvent();
                String eventId = selectedNews.publishDate.substring(2, 8)
                        + "_" + selectedNews.newsId;
                event.eventId = eventId;
                event.contributor = getString(R.string.from_muji_article_contributor);
            }
            // Keeps the selection so onResume can refresh its bookmark state after returning from
            // the article. hasPendingArticle also blocks the full reload there.
            selectedArticle = selectedNews;
            selectedFollowHidden = followHidden;
            selectedIndex = index;
            selectedItemPosition = position;
            hasPendingArticle = true;
        }
    };

    public FollowStateListener myShopTabCallback = new FollowStateListener() {
        @Override
        public void onFollowStateChanged() {
            // A follow change sets every tab's default flag to true, then sets this tab's back to
            // false.
            if (getParentFragment() instanceof MyShopTabFragment) {
                MyShopTabFragment myShopTabFragment = (MyShopTabFragment)
                        getParentFragment();
                myShopTabFragment.setAllTabFlagDefaults(true);
                myShopTabFragment.setTabFlagDefault(tag, false);
            }
        }
    };

    @Override
    public void onResume() {
        // isCurrentTagSet starts true, so without a MyShopTabFragment parent only the activity
        // flag and the pending article decide whether to reload.
        MyShopTabFragment myShopTabFragment = null;
        // Only when the parent is MyShopTabFragment are its flags read; otherwise the defaults
        // below stand.
        boolean isTabActive = getParentFragment() instanceof MyShopTabFragment;
        boolean isCurrentTagEnabled = false;
        boolean isCurrentTagSet = true;
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (isTabActive) {
            myShopTabFragment = ((MyShopTabFragment) getParentFragment());
            isCurrentTagEnabled = myShopTabFragment.isTabFlagEnabled(tag);
            isCurrentTagSet = myShopTabFragment.isTabFlagSet(tag);
        }
        // If the article's follow controls were shown, check whether it is bookmarked now
        if (hasPendingArticle && !selectedFollowHidden) {
            // selectedArticle is non-null here because hasPendingArticle is only ever set
            // alongside it; the reply goes to articleStatusCallback.
            articleInfoRequest = new ArticleInfoRequest(getContext());
            articleInfoRequest.requestCount(selectedArticle.newsId, articleStatusCallback);
        }
        // Full reload when the tab flag is enabled, or when neither the activity flag nor a
        // pending article is set. newsListRequest must be created before execute,
        // because the favorite store callback starts the article load.
        if (isCurrentTagEnabled || (!mainActivity.isFlagSet(tag) && !hasPendingArticle && isCurrentTagSet)) {
            // New request objects are built on every reload, so paging starts again from a fresh
            // request.
            newsListRequest = new NewsListRequest(getContext(), "2");
            newsListRequest.callback = articleCallback;
            favoriteStoreRequest = new FavoriteStoreRequest(getContext());
            favoriteStoreRequest.callback = favoriteStoreCallback;
            // Progress is hidden again in articleCallback. Every branch of the chain ends by
            // executing newsListRequest, so that callback is always reached.
            mainActivity.showProgress(true);
            // Reset so bottom-of-list paging works again and the reload rebuilds the list.
            isLoadingMore = false;
            isAppendingPage = false;
            favoriteStoreRequest.execute();
            if (getParentFragment() instanceof MyShopTabFragment) {
                MyShopTabFragment myShopTabFragment1 = (MyShopTabFragment)
                        getParentFragment();
                // This tab's default flag is set to false once a reload has started; onDestroyView
                // sets it back to true.
                myShopTabFragment1.setTabFlagDefault(tag, false);
            }
        } else {
            // Returning from an article without reloading clears all parent tab flags.
            if (hasPendingArticle && myShopTabFragment != null) {
                myShopTabFragment.setAllTabFlags(false);
            }
        }
        // Flags are consumed here, so the next onResume reloads only if something sets them again.
        hasPendingArticle = false;
        mainActivity.flagMap
                .put(MyShopStoreArticleFragment.class.getName(), false);
        if (myShopTabFragment != null) {
            myShopTabFragment.tabFlags
                    .put(MyShopStoreArticleFragment.class
                            .getName(), false);
        }
        super.onResume();
    }

    public ApiCallback articleStatusCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            w.W();
            try {
                // A count of 0 means not bookmarked; any other count means bookmarked.
                // selectedIndex indexes newsList, while selectedItemPosition is the adapter
                // position.
                int articleCount = jsonObject.getInt("count");
                // Example: a count of 3 marks the article as followed and rebinds only its card at
                // selectedItemPosition.
                if (articleCount == 0) {
                    newsList.get(selectedIndex).followed = false;
                    recyclerView.getAdapter().notifyItemChanged(selectedItemPosition);
                } else {
                    newsList.get(selectedIndex).followed = true;
                    recyclerView.getAdapter().notifyItemChanged(selectedItemPosition);
                }
            } catch (JSONException e) {
                // A missing or non-numeric count throws here, and the article's followed state is
                // then left as it was.
                w.W();
                e.getLocalizedMessage();
            }
        }

        @Override
        public void onError(int errorCode) {
            // Errors and failures leave the card's followed state unchanged.
            w.W();
        }

        @Override
        public void onFailure(String message) {
            w.W();
        }
    };

    /**
     * Both failure paths fall back to the cached favorite stores. Every path ends with
     * loadNearbyInfo(), so articles load whatever the outcome here.
     */
    public ApiRequest.ApiCallback favoriteStoreCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            // A null result and an empty one are both treated as having no followed shops.
            favoriteStores = favoriteStoreRequest.getResult();
            // An empty result clears the banners and sets hasNoFavorites, which suppresses the
            // empty-list text.
            if (favoriteStores == null || favoriteStores.size() == 0) {
                favoriteStoreNames.clear();
                // A new empty list, rather than null, stops showErrorIfNoData from treating the
                // banners as missing.
                nearbyInfoList = new ArrayList<>();
                hasNoFavorites = true;
            } else {
                favoriteStoreNames.clear();
                for (FavoriteStore favoriteStore : favoriteStores) {
                    favoriteStoreNames.add(favoriteStore.name);
                }
                hasNoFavorites = false;
            }
            loadNearbyInfo();
        }

        @Override
        public void onFailure(ApiRequest<?> apiRequest) {
            w.W();
            // Failure and error take the same three branches: no cache, an empty cache, or cached
            // stores.
            favoriteStores = favoriteStoreRequest.getCachedFavoriteStores();
            // With no cache at all, nearbyInfoList becomes null (checked by showErrorIfNoData) and
            // hasNoFavorites stays false.
            if (favoriteStores == null) {
                favoriteStoreNames.clear();
                nearbyInfoList = null;
                hasNoFavorites = false;
            } else if (favoriteStores.size() == 0) {
                favoriteStoreNames.clear();
                nearbyInfoList = new ArrayList<>();
                hasNoFavorites = true;
            } else {
                favoriteStoreNames.clear();
                for (FavoriteStore favoriteStore : favoriteStores) {
                    favoriteStoreNames.add(favoriteStore.name);
                }
                hasNoFavorites = false;
            }
            loadNearbyInfo();
        }

        @Override
        public void onError(int errorCode) {
            // Handled exactly like onFailure.
            w.W();
            favoriteStores = favoriteStoreRequest.getCachedFavoriteStores();
            if (favoriteStores == null) {
                favoriteStoreNames.clear();
                nearbyInfoList = null;
                hasNoFavorites = false;
            } else if (favoriteStores.size() == 0) {
                favoriteStoreNames.clear();
                nearbyInfoList = new ArrayList<>();
                hasNoFavorites = true;
            } else {
                favoriteStoreNames.clear();
                for (FavoriteStore favoriteStore : favoriteStores) {
                    favoriteStoreNames.add(favoriteStore.name);
                }
                hasNoFavorites = false;
            }
            loadNearbyInfo();
        }
    };

    public ApiRequest.ApiCallback articleCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            // A live result re-enables paging. The failure paths set isFromCache, which stops
            // scroll loading.
            isFromCache = false;
            // newsList holds every page so far; the loop below copies only the entries past the
            // previous count.
            newsList = newsListRequest.getResult();
            // Both the paging loading bar and the activity-wide progress are hidden, whichever
            // kind of load this was.
            loadingBar.setVisibility(View.GONE);
            ((MainActivity) getActivity()).showProgress(false);
            if (isAppendingPage) {
                List<News> newsArticleArrayList = new ArrayList<>();
                // The start index turns the adapter position back into a list index by removing
                // the extra items. With banners and 10 earlier articles, nextItemIndex is 12 and
                // copying starts at 10.
                for (int j = (nearbyInfoList != null && nearbyInfoList.size() > 0) ? nextItemIndex - 2 : nextItemIndex -1; j < newsList.size(); j++) {
                    newsArticleArrayList.add(newsList.get(j));
                }
                // Example with banners: 10 earlier articles and 20 now insert 10 items at adapter
                // position 12, and nextItemIndex becomes 22.
                recyclerView.getAdapter().notifyItemRangeInserted(nextItemIndex, newsArticleArrayList.size());
                // One extra item, plus one more when banner items are shown
                nextItemIndex = (nearbyInfoList != null && nearbyInfoList.size() != 0) ? newsList.size() + 1 + 1: newsList.size() + 1;
                isAppendingPage = false;
                isLoadingMore = false;
            } else {
                // A full load rebuilds the adapter and applies the saved scroll position.
                refreshArticleList(MyShopStoreArticleFragment.this);
            }
        }

        @Override
        public void onFailure(ApiRequest<?> apiRequest) {
            w.W();
            isFromCache = true;
            loadingBar.setVisibility(View.GONE);
            ((MainActivity) getActivity()).showProgress(false);
            // The cached list replaces newsList and the view is rebuilt even when nothing was
            // cached.
            newsList = newsListRequest.getCachedNewsList();
            // The error check runs first, and the view is still rebuilt afterward, so the empty
            // text logic applies to the cached list.
            showErrorIfNoData(MyShopStoreArticleFragment.this);
            refreshArticleList(MyShopStoreArticleFragment.this);
        }

        @Override
        public void onError(int errorCode) {
            w.W();
            // Handled exactly like onFailure.
            isFromCache = true;
            loadingBar.setVisibility(View.GONE);
            ((MainActivity) getActivity()).showProgress(false);
            newsList = newsListRequest.getCachedNewsList();
            showErrorIfNoData(MyShopStoreArticleFragment.this);
            refreshArticleList(MyShopStoreArticleFragment.this);
        }
    };

    /**
     * Loads the information near the followed shops into nearbyInfoList, the nearby card of the list,
     * then the articles; without followed shops the articles come at once.
     */
    public void loadNearbyInfo() {
        // With no followed shops, no nearby request is made, and nearbyInfoList keeps whatever
        // favoriteStoreCallback left in it.
        if (favoriteStores == null || favoriteStores.size() == 0) {
            newsListRequest.execute();
            return;
        }
        final List<String> shopIds = new ArrayList<>();
        for (FavoriteStore favoriteStore : favoriteStores) {
            // Shop codes, not names, identify the stores for the nearby request.
            shopIds.add(favoriteStore.shopCode);
        }
        nearbyInfoLoader = new NearbyInfoLoader(getContext());
        nearbyInfoLoader.setShopIds(shopIds);
        nearbyInfoLoader.callback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Both result paths copy into a new ArrayList, so in these paths nearbyInfoList is
                // never the loader's own list instance.
                nearbyInfoList = new ArrayList<Object>(nearbyInfoLoader.getAllNearbyInfo());
                newsListRequest.execute();
            }

            @Override
            public void onError(int errorCode) {
                // On error the loader is asked for info for just these shop IDs instead of all
                // nearby info, and the articles still load.
                nearbyInfoList = new ArrayList<Object>(nearbyInfoLoader.getNearbyInfoList(shopIds));
                newsListRequest.execute();
            }

            @Override
            public void onFailure(ApiRequest<?> apiRequest) {
                // Failure is routed to onError with code 0, so both take the same fallback.
                onError(0);
            }
        };
        nearbyInfoLoader.execute();
    }

    /**
     * Shows the error only when favorites, banners and articles are all null. An empty list counts
     * as data.
     */
    public static void showErrorIfNoData(
            MyShopStoreArticleFragment myShopArticleFragment2) {
        // Example: favorites failing with no cache leave favoriteStores and nearbyInfoList null,
        // and the message then appears only if the article cache is also null.
        if (myShopArticleFragment2.favoriteStores == null && myShopArticleFragment2.nearbyInfoList == null
                && myShopArticleFragment2.newsList == null) {
            myShopArticleFragment2.showErrorMessage(myShopArticleFragment2.getString(R.string
                    .api_error_message_failed_get_data));
        }
    }

    @Override
    public void onPause() {
        // The layout manager is null until refreshArticleList first sets one, hence the check. The
        // cast holds because GridLayoutManager extends LinearLayoutManager.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION, which is -1, when no
            // item is visible.
            scrollPosition = layoutManager.findFirstVisibleItemPosition();
            // Example: a first child with a top of 10 and a top padding of 40 gives an offset of
            // -30, meaning it sits 30 pixels past the padding.
            View firstVisibleView = recyclerView.getChildAt(0);
            // The offset is the first child's top relative to the top padding, or 0 when no child
            // is laid out.
            scrollOffset = (firstVisibleView == null) ? 0 : firstVisibleView.getTop() - recyclerView.getPaddingTop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static scroll state is reset only when the fragment is destroyed, not when just its
        // view is.
        scrollPosition = 0;
        scrollOffset = 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply after the view is gone has no page to show on.
        if (favoriteStoreRequest != null) {
            favoriteStoreRequest.cancel();
            // newsListRequest is created together with favoriteStoreRequest in onResume, so the
            // same null check covers it.
            newsListRequest.cancel();
        }
        // nearbyInfoLoader exists only if a load with followed shops has run.
        if (nearbyInfoLoader != null) nearbyInfoLoader.cancel();
        // Sets this tab's default flag to true once the view is gone, undoing the false set when a
        // reload started.
        if (getParentFragment() instanceof MyShopTabFragment) {
            ((MyShopTabFragment) getParentFragment()).setTabFlagDefault(tag, true);
        }
    }
}
