/*
 * Shows the user's favorite articles in a pull-to-refresh list that loads further pages as the
 * user scrolls to the bottom. onResume starts a fresh ArticleInfoRequest whose replies go to
 * responseCallback. A first-page or refresh reply builds a new adapter; a reply while loadingMore
 * is set only announces the rows after loadedCount. Every successful reply also writes the ids of
 * all loaded articles to default preferences as a JSON array. onPause keeps the scroll position in
 * static fields, the next built list restores it, and the scroll listener turns pull-to-refresh on
 * only at the list's top or bottom edge.
 */
package app.favorite.article;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ApiRequest;
import app.api.article.ArticleInfoRequest;
import app.base.BaseFragment;
import app.ui.adapter.favorite.FavoriteArticleAdapter;

import androidx.recyclerview.widget.DividerItemDecoration;
import b.y.w;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.favorite.FavoriteArticle;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class FavoriteFragment extends BaseFragment {

    /**
     * Current request; it is replaced on resume and on refresh, and executed again for each
     * further page, and the code treats getArticles as every article fetched so far by this
     * loader.
     */
    public ArticleInfoRequest articleLoader;
    /**
     * Number of articles already shown; the next load-more reply announces only those at index
     * loadedCount and above.
     */
    public int loadedCount;

    public List<FavoriteArticle> articles;

    /**
     * Static, so the scroll position outlives this fragment instance; onPause writes it, and it is
     * applied when a non-empty first page is shown.
     */
    public static int savedScrollPosition = 0;
    public static int savedScrollOffset = 0;

    // Layout Managers
    public LinearLayoutManager layoutManager;

    // load more mode
    public boolean loadingMore = false;

    // Views
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public ProgressBar cardLoadingBar;
    public ProgressBar loadingBar;

    /**
     * Called by the adapter after it drops an item; it reads the adapter's static removedPosition,
     * so the adapter must set that before calling, and resets it to -1 afterwards. When the last
     * row is gone the empty view is shown.
     */
    public FavoriteArticleAdapter.OnItemRemovedListener adapterListener = new FavoriteArticleAdapter.OnItemRemovedListener() {
        @Override
        public void onItemRemoved() {
            // Remove the item from the list
            recyclerView.getAdapter().notifyItemRangeRemoved(FavoriteArticleAdapter.removedPosition, 1);
            FavoriteArticleAdapter.removedPosition = -1;
            if (recyclerView.getAdapter().getItemCount() == 0) {
                // Empty view
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Receives every reply of articleLoader. onError and onFailure are handled alike: both loading
     * bars are hidden, pull-to-refresh is turned off and the list is replaced by the empty view
     * carrying the load-failure text.
     */
    public ApiRequest.ApiCallback responseCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int errorId) {
            w.W();
            cardLoadingBar.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.api_error_message_failed_get_data);
            emptyView.setContentDescription(getString(R.string.accessibility_api_error_message_failed_get_data));
        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            // The list is fetched from the loader on each reply rather than kept here, since the
            // same loader runs again for each page.
            articles = articleLoader.getArticles();
            cardLoadingBar.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);

            if (loadingMore) {
                // Append contents to the adapter
                List<FavoriteArticle> list = new ArrayList<>();
                // Only articles past loadedCount are new; for example loadedCount 20 and 35
                // articles collects 15, so positions 20 to 34 are announced as inserted and
                // loadedCount becomes 35.
                for (int i = loadedCount; i < articles.size(); i++) {
                    list.add(articles.get(i));
                }
                recyclerView.getAdapter().notifyItemRangeInserted(loadedCount, list.size());
                loadedCount = articles.size();
                // load more mode off
                loadingMore = false;
            }
            else {
                // check items
                if (articles.size() == 0) {
                    // no items
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    // Pull-to-refresh is switched off here; only the scroll listener turns it back
                    // on.
                    refreshLayout.setEnabled(false);
                }
                else {
                    emptyView.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setHasFixedSize(true);
                    // RecyclerView Decoration
                    DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                    itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.favorite_decoration));
                    // A decoration is built on every reply but added only while none is attached,
                    // so repeated reloads do not stack dividers.
                    if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(itemDecoration);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    // Each first-page or refresh reply replaces the adapter with a new one over
                    // the current list and wires the removal listener to it.
                    FavoriteArticleAdapter adapter = new FavoriteArticleAdapter(getContext(), articles);
                    adapter.itemRemovedListener = adapterListener;
                    recyclerView.setAdapter(adapter);
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(savedScrollPosition, savedScrollOffset);
                    // loadedCount now covers the whole first page, so the next load-more starts
                    // announcing after it.
                    loadedCount = articles.size();
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
            // Favorite articles
            List<String> favoriteArticles = new ArrayList<>();
            // Runs after both branches, so a load-more reply rewrites the stored list with every
            // article loaded so far, not just the new page.
            for (FavoriteArticle article : articles) {
                favoriteArticles.add(article.id);
            }
            // save the favorite article list
            Context context = getContext();
            JSONArray array = new JSONArray();
            for (int i = 0; i < favoriteArticles.size(); i++) {
                array.put(favoriteArticles.get(i));
            }
            // save as JSON string
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Stored under favoriteArticleList as the string form of a JSON array of ids; commit
            // writes it synchronously.
            editor.putString("favoriteArticleList", array.toString());
            editor.commit();
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();
            cardLoadingBar.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.api_error_message_failed_get_data);
            emptyView.setContentDescription(getString(R.string.accessibility_api_error_message_failed_get_data));
        }
    };


    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // canScrollVertically(-1) is false only when the list is at its top; pull-to-refresh
            // is on there and switched off once the list moves away from the top.
            if (!recyclerView.canScrollVertically(-1)) {
                // set pulldown gesture enabled
                refreshLayout.setEnabled(true);
            } else if (refreshLayout.isEnabled()) {
                refreshLayout.setEnabled(false);
            }

            // At the bottom edge pull-to-refresh is also turned on, and the next page is requested
            // when the loader reports more and none is pending; setting loadingMore before execute
            // makes further scroll events skip the request and sends the reply down the append
            // path.
            if (!recyclerView.canScrollVertically(1)) {
                refreshLayout.setEnabled(true);
                // load more articles
                if (articleLoader.hasMore && !loadingMore) {
                    cardLoadingBar.setVisibility(View.VISIBLE);
                    loadingMore = true;
                    articleLoader.execute();
                }
            }
        }
    };

    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Stops the spinner and loads the list again from its first page.
            refreshLayout.setRefreshing(false);
            articleLoader = new ArticleInfoRequest(getContext());
            articleLoader.callback = responseCallback;
            // Clearing loadingMore sends the reply down the rebuild path even if a load-more was
            // pending.
            loadingMore = false;
            articleLoader.execute();
        }
    };

    public FavoriteFragment() {
        // Required empty public constructor
    }

    /*
    Lifecycles
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite_tab_article, container, false);

        // Pull to refresh layout
        refreshLayout = rootView.findViewById(R.id.favorite_article_refresh);

        // Setup RecyclerView
        recyclerView = rootView.findViewById(R.id.favorite_article_card_recycler_view);
        emptyView = rootView.findViewById(R.id.favorite_no_item_text_view);
        cardLoadingBar = rootView.findViewById(R.id.favorite_article_card_loading);
        loadingBar = rootView.findViewById(R.id.favorite_article_loading);

        // Scroll listener
        recyclerView.addOnScrollListener(scrollListener);

        // Refresh listener
        refreshLayout.setOnRefreshListener(refreshListener);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // A new loader is created on each resume, so every return to the screen starts a fresh
        // load; a page still loading is dropped.
        if (articleLoader != null) articleLoader.cancel();
        articleLoader = new ArticleInfoRequest(getContext());
        articleLoader.callback = responseCallback;
        loadingMore = false;
        // Only the full-screen bar is shown for a fresh load; the card bar is used for load-more.
        loadingBar.setVisibility(View.VISIBLE);
        articleLoader.execute();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Save layout state
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            // Position
            savedScrollPosition = layoutManager.findFirstVisibleItemPosition();
            // Offset
            View firstItem = recyclerView.getChildAt(0);
            // Offset is the first visible row's top minus the list's top padding, e.g. top 40 and
            // padding 16 gives 24; a row scrolled partly off screen gives a negative offset, and
            // scrollToPositionWithOffset puts the row back at that pixel.
            savedScrollOffset = firstItem != null? firstItem.getTop() - recyclerView.getPaddingTop() : 0;
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply after the view is gone has no page to show on; the next view loads again.
        if (articleLoader != null) articleLoader.cancel();
    }

    @Override
    public void onScreenShown() {
    }
}
