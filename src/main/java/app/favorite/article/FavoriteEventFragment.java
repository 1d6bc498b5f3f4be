/*
 * Shows the user's favorite events in a paged list. The list reloads from the first page on each
 * resume or pull-to-refresh and appends further pages when scrolled to the bottom. One EventLoader
 * feeds loadCallback, which either builds a fresh adapter, layout manager and scroll position for
 * a full load, or announces only the newly arrived rows for an append. loadingMore and loadedCount
 * carry that choice and the row count between the scroll listener and the callback. The scroll
 * position saved in onPause goes into static fields and is applied on the next non-empty full
 * load, and removals reported by the adapter update the list and the empty message.
 */
package app.favorite.article;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import b.y.w;

import app.api.ApiRequest;
import f.a.a.a.c0.c0.EventLoader;
import f.a.a.a.e0.e.c.FavoriteAdapter;
import app.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.favorite.FavoriteEvent;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class FavoriteEventFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public SwipeRefreshLayout refreshLayout;
    public ProgressBar loadingBar;
    public ProgressBar cardLoadingBar;

    // for save scroll position
    public static int savedPosition = 0;
    /**
     * Static, so the pair outlives this fragment instance and is shared by every instance; onPause
     * writes it and the next non-empty full load reads it. The offset is the first visible row's
     * top minus the list's top padding, so a row scrolled 30px above the padding is saved as -30
     * and put back the same way.
     */
    public static int savedOffset = 0;

    /**
     * Tells loadCallback that a result is an appended page rather than a full reload. A
     * successful append or a load from the start clears it.
     */
    public boolean loadingMore = false;
    /**
     * Whole list last read from the loader; reassigned on every successful reply, both full and
     * append.
     */
    public List<FavoriteEvent> events;
    /**
     * Current loader; replaced on resume and on refresh, and executed again for each further page.
     */
    public EventLoader eventLoader;
    public TextView emptyText;
    /**
     * Rows already announced to the adapter. On an append, the rows from this index to the end of
     * events are the new ones: with 20 shown and the loader now holding 35, positions 20 to 34 are
     * inserted and the count becomes 35.
     */
    public int loadedCount;

    @Override
    public void onScreenShown() {

    }

    public FavoriteEventFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Only finds the views and attaches the listeners; the layout manager, divider and adapter are
     * set up later in loadCallback once data arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorite_tab_event, container, false);


        refreshLayout = view.findViewById(R.id.favorite_event_refresh);
        recyclerView = view.findViewById(R.id.favorite_event_card_recycler_view);
        emptyText = view.findViewById(R.id.favorite_no_item_text_view);
        cardLoadingBar = view.findViewById(R.id.favorite_event_card_loading);
        loadingBar = view.findViewById(R.id.favorite_event_loading);

        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout.setOnRefreshListener(refreshListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // A new loader is made on every resume, so returning to the screen reloads from the start
        // and replaces the adapter; a page still loading is dropped. Every callback path hides the
        // loading bar again.
        if (eventLoader != null) eventLoader.cancel();
        eventLoader = new EventLoader(getContext());
        eventLoader.callback = loadCallback;
        loadingMore = false;
        loadingBar.setVisibility(View.VISIBLE);
        eventLoader.execute();
        super.onResume();
    }

    /**
     * Saves where the list stands so the next full load can scroll back there. When the list has
     * no layout manager, the values saved earlier are kept; with no rows on screen the offset is
     * 0.
     */
    @Override
    public void onPause() {
        layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        if (layoutManager != null) {
            savedPosition = layoutManager.findFirstVisibleItemPosition();
            View v = recyclerView.getChildAt(0);
            savedOffset = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply after the view is gone has no page to show on; the next view loads again.
        if (eventLoader != null) eventLoader.cancel();
    }

    /**
     * Called by the adapter after a row is deleted. The row's index is read from the adapter's
     * static pendingPosition and reset to -1 once used. The emptiness check comes after the
     * removal notice and only reveals the empty text, leaving the list's visibility and
     * pull-to-refresh as they are.
     */
    public FavoriteAdapter.RemoveListener removeListener = new FavoriteAdapter.RemoveListener() {
        @Override
        public void onRemoved() {
            int position = FavoriteAdapter.pendingPosition;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            adapter.notifyItemRangeRemoved(position, 1);

            FavoriteAdapter.pendingPosition = -1;

            if (recyclerView.getAdapter().getItemCount() == 0) {
                // no event
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Every branch hides both progress bars first, so neither the full-load bar nor the bottom
     * page bar stays on. Success picks the append or full path from loadingMore. Error and failure
     * replace the list with the same retrieval error message and turn pull-to-refresh off.
     */
    public ApiRequest.ApiCallback loadCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {

            w.W();

            events = eventLoader.getEvents();

            cardLoadingBar.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);

            // Append path: the adapter and layout manager stay, so the scroll position is
            // untouched; only the new range is announced, and clearing loadingMore lets the bottom
            // of the list ask for the next page.
            if (loadingMore) {
                List<FavoriteEvent> newEvents = new ArrayList<>();
                // The copy serves only to count the new rows; it is not handed to the adapter.
                for (int i = loadedCount; i < events.size(); i++) {
                    newEvents.add(events.get(i));
                }

                recyclerView.getAdapter().notifyItemRangeInserted(loadedCount, newEvents.size());
                loadedCount = events.size();
                loadingMore = false;
            }
            else {

                // An empty full load hides the list and turns pull-to-refresh off.
                if (events.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);

                    refreshLayout.setEnabled(false);
                }
                else {
                    emptyText.setVisibility(View.INVISIBLE);

                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setHasFixedSize(true); // 固定の大きさ
                    recyclerView.setNestedScrollingEnabled(true); // self scroll setting
                    // Divider of cell
                    DividerItemDecoration decoration = new DividerItemDecoration(FavoriteEventFragment.this.getContext(), DividerItemDecoration.VERTICAL);
                    Drawable dr = ContextCompat.getDrawable(getContext(), R.drawable.favorite_decoration);
                    decoration.setDrawable(dr);
                    // Checked because this branch runs on every full load; without it each reload
                    // would add another divider and the lines would stack.
                    if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(decoration);
                    // A fresh layout manager and adapter replace any earlier ones, dropping the
                    // previous load's rows, before the saved position is applied to the new
                    // manager.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                    FavoriteAdapter adapter = new FavoriteAdapter(getContext(), events);
                    adapter.removeListener = removeListener;
                    recyclerView.setAdapter(adapter);

                    // 前回のスクロール位置を復元
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(savedPosition, savedOffset);

                    // Set to the full size so that a later append starts counting after these
                    // rows.
                    loadedCount = events.size();

                    recyclerView.getAdapter().notifyDataSetChanged();//Notifies that the dataset has changed.
                }

            }
        }

        // onError and onFailure take the same steps and show the same message whatever the code.
        @Override
        public void onError(int errorCode) {
            w.W();

            cardLoadingBar.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);

            refreshLayout.setEnabled(false);

            // Message
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.api_error_message_failed_get_data);
            emptyText.setContentDescription(getString(R.string.accessibility_api_error_message_failed_get_data));
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();

            cardLoadingBar.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);

            refreshLayout.setEnabled(false);

            // Message
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.api_error_message_failed_get_data);
            emptyText.setContentDescription(getString(R.string.accessibility_api_error_message_failed_get_data));
        }
    };


    /**
     * The pull gesture stops the spinner and loads the list again from its first page.
     */
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Unlike onResume, this path shows no loading bar. Clearing loadingMore makes the reply
        // take the full-load branch.
        @Override
        public void onRefresh() {
            refreshLayout.setRefreshing(false);
            eventLoader = new EventLoader(getContext());
            eventLoader.callback = loadCallback;
            loadingMore = false;
            eventLoader.execute();
        }
    };

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Pull-to-refresh is enabled while the list cannot scroll further up, so a downward drag
        // in mid-list scrolls instead of refreshing. It is also enabled at the bottom.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // pull down to refresh
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(true);
            } else if (refreshLayout.isEnabled()) {
                refreshLayout.setEnabled(false);
            }

            // at bottom
            if (!recyclerView.canScrollVertically(1)) {
                refreshLayout.setEnabled(true);

                // loadingMore stays true until the append reply, so the repeated onScrolled calls
                // at the bottom start the loader only once per page. hasMore, read from the
                // loader, stops further requests.
                if (eventLoader.hasMore && !loadingMore) {
                    cardLoadingBar.setVisibility(View.VISIBLE);

                    loadingMore = true;
                    eventLoader.execute();
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };

}
