/*
 * Shows the My Shop article list in a four-span grid, loaded in two chained steps: when its flags
 * ask for a reload, onResume cancels running requests, builds fresh loaders and starts the
 * favorite-store request, whose callback always starts the news request. The news callback fills
 * newsList and either rebuilds the adapter through setupRecyclerView or inserts a scroll-triggered
 * page. Tapping an article records the selection so the next onResume re-checks its follow count
 * and skips the default reload. The first visible row and its offset live in static fields shared
 * by all instances, saved in onPause and cleared in onDestroy.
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

import app.api.ApiCallback;
import app.api.ApiRequest;
import app.api.FavoriteStoreRequest;
import app.api.article.ArticleInfoRequest;
import app.api.news.NewsListRequest;
import app.base.BaseFragment;
import app.loyalty.model.tracking.TrackingEvent;
import app.myshop.article.ArticleClickListener;
import app.myshop.article.FollowStateListener;
import app.myshop.article.MyShopArticleAdapter;
import app.myshop.article.SearchClickListener;
import app.util.GridSpanSizeLookup;

import b.y.w;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.News;

import static net.velnebex.passport.android.model.News.prepareNewsList;
import net.velnebex.passport.android.view.fragment.myshop.MyShopTabFragment;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * マイショップタブ内の記事一覧フラグメント。
 */
public class MyShopTabArticleFragment extends BaseFragment {
    /** スクロール位置(インデックス) */
    public static int scrollPosition = 0;
    /** スクロール位置(オフセット) */
    public static int scrollOffset = 0;

    /**
     * Shown while a further page loads; each news callback hides it.
     */
    public ProgressBar progressBar;

    public RecyclerView recyclerView;
    /**
     * Written only in onPause, from the grid manager set in setupRecyclerView; GridLayoutManager
     * extends LinearLayoutManager, so the cast holds.
     */
    public LinearLayoutManager layoutManager;

    /**
     * Created anew on each reload in onResume and null before the first one; the scroll listener
     * reads hasMore from it and runs it again for the next page.
     */
    public NewsListRequest newsLoader;
    public ArticleInfoRequest statusLoader;
    public FavoriteStoreRequest favoriteStoreLoader;

    /**
     * Replaced by each news result, or by the cached list after a failed request; null when
     * neither exists, in which case setupRecyclerView neither restores the scroll nor sets
     * nextItemIndex.
     */
    public List<News> newsList;
    /**
     * Cleared on news success and set on error or failure; while set, the scroll listener requests
     * no further page.
     */
    public boolean isLoadingNews;
    /**
     * Blocks a second page request from later scroll events until the appended page arrives.
     */
    public boolean isLoadingMore;
    /**
     * Makes the news success callback insert rows instead of rebuilding the adapter; only the
     * scroll listener sets it.
     */
    public boolean isAppending = false;
    /**
     * Handed to the adapter; set from the favorite-store result before the news request starts.
     */
    public boolean isEmpty;

    /**
     * One more than the list size after each load, e.g. 21 after 20 articles; the append branch
     * uses it minus one as the first list index and as-is as the adapter insert position.
     */
    public int nextItemIndex;

    /**
     * Counts loads that ended with no cache, at most one from the store request plus news
     * failures; reset to 0 on each reload, and the error message appears at 2.
     */
    public int failureCount = 0;

    /**
     * Set by an article tap and cleared at the end of onResume, so it affects exactly one resume.
     */
    public boolean returningFromArticle;
    /**
     * selectedIndex indexes newsList, while selectedItemPosition is the adapter position redrawn
     * after the follow-count check.
     */
    public int selectedIndex;
    public int selectedItemPosition;
    public boolean selectedFollowHidden;
    public News selectedNews;

    /**
     * Key under which the activity and the parent tab keep this fragment's reload flags.
     */
    public String fragmentTag = MyShopTabArticleFragment.class.getName();
    /**
     * お気に入り店舗一覧を取得した時のリスナー
     */
    public ApiRequest.ApiCallback favoriteStoreListener = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int statusCode) {
            w.W();

            // A cached store list still decides isEmpty; only without a cache does the failure
            // count grow, with isEmpty left false.
            List<FavoriteStore> list = favoriteStoreLoader.getCachedFavoriteStores();
            if (list != null) {
                isEmpty = true;
                if (list.size() != 0) {
                    isEmpty = false;
                }
            } else {
                isEmpty = false;
                failureCount += 1;
            }
            // Each outcome of the store request ends by starting the news request, so on a reload
            // news is requested only after isEmpty is set.
            newsLoader.execute();
        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();

            List<FavoriteStore> list = favoriteStoreLoader.getResult();
            isEmpty = true;
            // Unlike the error paths, a null result here leaves isEmpty true; only a non-empty
            // list clears it.
            if(list != null && list.size() != 0){
                isEmpty = false;
            }
            newsLoader.execute();
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();

            List<FavoriteStore> list = favoriteStoreLoader.getCachedFavoriteStores();
            if (list != null) {
                isEmpty = true;
                if (list.size() != 0) {
                    isEmpty = false;
                }
            } else {
                isEmpty = false;
                failureCount += 1;
            }
            newsLoader.execute();
        }
    };

    public ApiRequest.ApiCallback newsListener = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int statusCode) {
            w.W();
            // Left true after a failure, which stops the scroll listener from asking for more
            // pages until a later success clears it.
            isLoadingNews = true;

            progressBar.setVisibility(View.GONE);
            ((MainActivity) getActivity()).showProgress(false);

            // Falls back to the loader's cached list; the grid is rebuilt either way, over a null
            // list when there is no cache.
            newsList = newsLoader.getCachedNewsList();
            if(newsList == null) {
                // ニュースが取得できず失敗が2回以上になったらエラー表示
                failureCount += 1;
                // Example: the store request fails with no cache (count 1), then news fails with
                // no cache (count 2), so the message shows on that news failure.
                if (failureCount >= 2) {
                    showErrorMessage(getString(R.string.api_error_message_failed_get_data));
                }
            } else {
                prepareNewsList(newsList);
            }
            MyShopTabArticleFragment.setupRecyclerView(MyShopTabArticleFragment.this);
        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            isLoadingNews = false;

            // The result replaces newsList whole; the append branch below reads only the entries
            // from nextItemIndex - 1 onward.
            List<News> addNewsList = newsLoader.getResult();
            prepareNewsList(addNewsList);
            newsList = addNewsList;

            progressBar.setVisibility(View.GONE);
            ((MainActivity) getActivity()).showProgress(false);

            if (isAppending) {
                List<News> appendList = new ArrayList<>();
                // Example: after a first page of 20, nextItemIndex is 21; a result of 40 copies
                // indexes 20 to 39, announces 20 rows inserted at position 21 and moves
                // nextItemIndex to 41.
                for(int i = nextItemIndex - 1; i < newsList.size(); i++) {
                    appendList.add(newsList.get(i));
                }
                recyclerView.getAdapter().notifyItemRangeInserted(nextItemIndex, appendList.size());
                nextItemIndex = newsList.size() + 1;

                // Clearing both flags lets the scroll listener ask for the next page.
                isAppending = false;
                isLoadingMore = false;
            } else {
                MyShopTabArticleFragment.setupRecyclerView(MyShopTabArticleFragment.this);
            }
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();
            isLoadingNews = true;

            progressBar.setVisibility(View.GONE);
            ((MainActivity) getActivity()).showProgress(false);

            newsList = newsLoader.getCachedNewsList();
            if(newsList == null) {
                // ニュースが取得できず失敗が2回以上になったらエラー表示
                failureCount += 1;
                if (failureCount >= 2) {
                    showErrorMessage(getString(R.string.api_error_message_failed_get_data));
                }
            } else {
                prepareNewsList(newsList);
            }
            MyShopTabArticleFragment.setupRecyclerView(MyShopTabArticleFragment.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears this fragment's flag on the activity and, under a MyShopTabFragment parent, on
        // the tab.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setFlag(fragmentTag, false);
        }
        if (getParentFragment() instanceof MyShopTabFragment) {
            MyShopTabFragment parentFragment = (MyShopTabFragment) getParentFragment();
            parentFragment.setTabFlag(fragmentTag, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_shop_tab_article, container, false);

        recyclerView = view.findViewById(R.id.my_shop_tab_article_recycler);
        progressBar = view.findViewById(R.id.my_shop_tab_article_card_loading);

        // The listener is attached here, but the adapter and layout manager come later from
        // setupRecyclerView.
        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    /**
     * RecyclerViewの表示設定
     * @param fragment このフラグメント
     */
    public static void setupRecyclerView(MyShopTabArticleFragment fragment){
        // Rebuilds the grid from scratch on each call: a new four-span manager and a new adapter
        // over the current newsList, isEmpty and the three listeners.
        fragment.recyclerView.setVisibility(View.VISIBLE);
        fragment.recyclerView.setHasFixedSize(true);
        fragment.recyclerView.setNestedScrollingEnabled(false);
        GridLayoutManager mgr = new GridLayoutManager(fragment.getContext(), 4);

        final GridSpanSizeLookup lookup = new GridSpanSizeLookup(4, 2);
        mgr.setSpanSizeLookup(lookup);

        fragment.recyclerView.setLayoutManager(mgr);
        MyShopArticleAdapter adapter =
                new MyShopArticleAdapter(fragment.getContext(), fragment.newsList, fragment.isEmpty,
                        fragment.searchClickListener, fragment.articleClickListener, fragment.tabListener);
        fragment.recyclerView.setAdapter(adapter);

        if(fragment.newsList != null) {
            // スクロール位置を調整する
            LinearLayoutManager layoutManager = (LinearLayoutManager)fragment.recyclerView.getLayoutManager();
            int index = scrollPosition;
            // Caps the restored index at 19, e.g. a saved position of 35 scrolls to row 19 with
            // the saved offset.
            if(index >= 20) {
                index = 19;
            }
            layoutManager.scrollToPositionWithOffset(index, scrollOffset);
            // The next page's rows go in after these, at list size plus one.
            fragment.nextItemIndex = fragment.newsList.size()+1;
        }

        fragment.recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        MainActivity activity = (MainActivity) getActivity();
        MyShopTabFragment parentFragment = null;
        boolean tabEnabled = false;
        boolean tabDefaultSet = false;
        // Without a MyShopTabFragment parent both tab flags stay false, so only the activity-flag
        // clause can trigger a reload.
        if (getParentFragment() instanceof MyShopTabFragment) {
            parentFragment = (MyShopTabFragment) getParentFragment();
            tabEnabled = parentFragment.isTabFlagEnabled(fragmentTag);
            tabDefaultSet = parentFragment.isTabFlagSet(fragmentTag);
        }
        // 記事のお気に入り状態を再チェック
        if (returningFromArticle && !selectedFollowHidden) {
            // Runs only when the follow control was visible for the tapped article; the reply
            // updates that one row through articleStatusListener.
            statusLoader = new ArticleInfoRequest(getContext());
            statusLoader.requestCount(selectedNews.newsId, articleStatusListener);
        }

        // Reloads when the tab flag is on, or when the activity flag is clear, the user is not
        // returning from an article and the tab default is set; returning from an article reloads
        // only if the tab flag is on.
        if (tabEnabled || (!activity.isFlagSet(fragmentTag) && !returningFromArticle && tabDefaultSet)) {
            // The listeners read the newest loaders: an older load still running is dropped.
            cancelLoads();
            newsLoader = new NewsListRequest(getContext(), null);
            // Callbacks are attached before execute so each reply reaches the listeners above.
            newsLoader.callback = newsListener;
            favoriteStoreLoader = new FavoriteStoreRequest(getContext());
            favoriteStoreLoader.callback = favoriteStoreListener;

            activity.showProgress(true);
            isLoadingMore = false;
            isAppending = false;
            // A fresh reload starts with paging and error counting reset.
            failureCount = 0;

            // お気に入り店舗を取得した後にニュースを取得
            favoriteStoreLoader.execute();

            if (getParentFragment() instanceof MyShopTabFragment) {
                parentFragment = (MyShopTabFragment) getParentFragment();
                // Clearing the default stops later resumes from reloading on it until it is set
                // again, as onDestroyView does.
                parentFragment.setTabFlagDefault(fragmentTag, false);
            }
        } else if (returningFromArticle && parentFragment != null) {
            // After an article visit without a reload, every tab flag on the parent is cleared.
            parentFragment.setAllTabFlags(false);
        }
        returningFromArticle = false;

        // Flags are consumed whether or not a reload ran, so the next resume reloads only if
        // something sets them again.
        activity.setFlag(fragmentTag, false);
        if (parentFragment != null) {
            parentFragment.setTabFlag(fragmentTag, false);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if(layoutManager != null) {
            // Saved into static fields so a new instance restores the same spot through
            // setupRecyclerView.
            scrollPosition = layoutManager.findFirstVisibleItemPosition();
            View firstChild = recyclerView.getChildAt(0);
            // Offset is the first child's top minus the top padding, or 0 when there is no child.
            scrollOffset = (firstChild == null)? 0 :
                    firstChild.getTop() - recyclerView.getPaddingTop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reset here so a later instance starts at the top.
        scrollPosition = 0;
        scrollOffset = 0;
    }

    void cancelLoads() {
        // Null checks cover a destroy before any reload has created the loaders.
        if (favoriteStoreLoader != null) favoriteStoreLoader.cancel();
        if (newsLoader != null) newsLoader.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply that comes after the view is gone (tab left, screen rebuilt) is dropped.
        cancelLoads();

        if (getParentFragment() instanceof MyShopTabFragment) {
            MyShopTabFragment parentFragment = (MyShopTabFragment) getParentFragment();
            // Setting the default back to true lets the next onResume of a rebuilt view reload
            // when the activity flag is clear.
            parentFragment.setTabFlagDefault(fragmentTag, true);
        }
    }

    @Override
    public void onScreenShown() {
        // do nothing
    }

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // canScrollVertically(1) is false at the bottom; a page is requested only when the
            // loader reports more and neither a full load nor another page is running.
            if (!recyclerView.canScrollVertically(1) && newsLoader.hasMore
                    && !isLoadingNews && !isLoadingMore) {
                isLoadingMore = true;
                progressBar.setVisibility(View.VISIBLE);

                // The same loader runs again, and isAppending routes its success into the insert
                // branch.
                isAppending = true;
                newsLoader.execute();
            }
        }
    };

    public SearchClickListener searchClickListener = new SearchClickListener() {
        @Override
        public void onSearchClick() {
            Intent intent = new Intent(
                    MyShopTabArticleFragment.this.getActivity(),
                    ModalActivity.class
            );
            // Opens shop search in a ModalActivity, naming the fragment class in an extra; the
            // result returns under request code 110.
            intent.putExtra("fragmentClass", ShopSearchFragment.class);
            startActivityForResult(intent, 110);
        }
    };

    public ArticleClickListener articleClickListener = new ArticleClickListener() {
        @Override
        public void onArticleClick(News news, boolean followHidden, int selectedIndex, int position) {
            // Builds an event id from characters 2 to 7 of publishDate, "_" and newsId;
            // publishDate needs at least 8 characters or substring throws.
            if (!TextUtils.isEmpty(news.newsId)&& !TextUtils.isEmpty(news.publishDate)) {
                TrackingEvent event = new TrackingEvent();
                event.eventId = news.publishDate.substring(2, 8)
                        + "_" + news.newsId;
                event.contributor = MyShopTabArticleFragment.this.getString(R.string.from_muji_article_contributor);
            }
            MyShopTabArticleFragment.this.selectedNews = news;
            MyShopTabArticleFragment.this.selectedFollowHidden = followHidden;
            MyShopTabArticleFragment.this.selectedIndex = selectedIndex;
            MyShopTabArticleFragment.this.selectedItemPosition = position;
            // The tap only records state; onResume reads these fields once the user comes back.
            MyShopTabArticleFragment.this.returningFromArticle = true;
        }
    };

    public FollowStateListener tabListener = new FollowStateListener() {
        @Override
        public void onFollowStateChanged() {
            if (MyShopTabArticleFragment.this.getParentFragment() instanceof MyShopTabFragment) {
                MyShopTabFragment parentFragment = (MyShopTabFragment) MyShopTabArticleFragment.this.getParentFragment();
                // Sets every tab's default flag and then clears this tab's, leaving the others
                // marked and this one not.
                parentFragment.setAllTabFlagDefaults(true);
                parentFragment.setTabFlagDefault(MyShopTabArticleFragment.this.fragmentTag, false);
            }
        }
    };

    public ApiCallback articleStatusListener = new ApiCallback() {
        @Override
        public void onError(int statusCode) {
            w.W();
        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            try {
                // A count of 0 marks the selected article unfollowed and any other count followed;
                // only that row is redrawn.
                if (response.getInt("count") == 0) {
                    MyShopTabArticleFragment.this.newsList.get(MyShopTabArticleFragment.this.selectedIndex).followed = false;
                    MyShopTabArticleFragment.this.recyclerView.getAdapter().notifyItemChanged(selectedItemPosition);
                } else {
                    MyShopTabArticleFragment.this.newsList.get(MyShopTabArticleFragment.this.selectedIndex).followed = true;
                    MyShopTabArticleFragment.this.recyclerView.getAdapter().notifyItemChanged(selectedItemPosition);
                }
            } catch (JSONException exception) {
                w.W();
                exception.getLocalizedMessage();
            }
        }

        @Override
        public void onFailure(String failedMessage) {
            w.W();
        }
    };
}
