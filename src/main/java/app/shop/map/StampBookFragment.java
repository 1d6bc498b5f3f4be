/*
 * Shows the user's stamp book as a two-column grid in one of two orderings, by check-in history or
 * by country and prefecture code, switched by tapping underlined sort labels. onCreate builds both
 * loaders, onViewCreated starts the check-in load, and the sort handler starts the prefecture load
 * only when that ordering is chosen and not yet loaded. Each result callback fills its list, then
 * updateLists builds the grid adapters and updateViews picks which grid, description and empty
 * message are visible. After the first check-in page arrives, the loader's callback is swapped to
 * loadMoreCallback, so later pages requested by scrolling to the bottom only append rows. The
 * checkInLoaded and prefectureLoaded flags decide whether a sort switch redraws from memory or
 * loads again.
 */
package app.shop.map;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.BaseFragment;
import app.loyalty.model.ShopCheckin;

import b.y.w;

import app.api.ApiRequest;
import app.api.CheckInLoader;
import app.store.member.client.api.PrefectureLoader;
import f.a.a.a.e0.checkin.StampAdapter;
import app.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/*
 * StampBookFragment
 *
 * - タブでソート切替
 * - 画面下部に来たらチェックイン履歴の追加読込
 */
public class StampBookFragment extends BaseFragment {

    /**
     * Picks which grid and description are shown; CheckIn is the starting mode and the only one
     * whose grid pages.
     */
    public enum SortMode {
        CheckIn,
        Prefectures
    }

    /*
     * 変数宣言
     */
    // ソート
    public SortMode sortMode = SortMode.CheckIn;
    // 表示
    public View rootView;
    // Data
    public CheckInLoader checkInLoader;
    /**
     * Gets its callback in onCreate, while checkInLoader gets checkInCallback in onViewCreated and
     * later loadMoreCallback after its first success.
     */
    public PrefectureLoader prefectureLoader;
    // 表示データ
    public List<ShopCheckin> checkInItems = new ArrayList<>();
    /**
     * Built by prefectureCallback: entries with 3-character codes first, a blank padding entry
     * when their count is odd, then 2-character codes.
     */
    public List<ShopCheckin> prefectureItems = new ArrayList<>();
    // データ読み込み状況
    public boolean checkInLoaded = false;
    /**
     * Set true only on a successful load and back to false on error or failure; sortClickListener
     * reads these flags to skip a reload.
     */
    public boolean prefectureLoaded = false;

    /*
     * ライフサイクル系メソッド
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.stamp_fragment, container, false);
        // setup
        TextView tv = (TextView) rootView.findViewById(R.id.sort_check_in_un_selected);
        // Only the un-selected labels are underlined and get the click listener; both share one
        // listener that flips the mode, so either label acts as the same toggle.
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setText(getString(R.string.sort_check_in));
        tv.setOnClickListener(sortClickListener);

        tv = (TextView) rootView.findViewById(R.id.sort_prefectures_un_selected);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setText(getString(R.string.sort_prefectures));
        tv.setOnClickListener(sortClickListener);

        stampCountView = (TextView) rootView.findViewById(R.id.stamp_count);
        descriptionView = (TextView) rootView.findViewById(R.id.stamp_description);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.check_in_swipe_refresh);
        checkInRecycler = (RecyclerView) rootView.findViewById(R.id.stamp_recycler_check_in);
        prefectureRecycler = (RecyclerView) rootView.findViewById(R.id.stamp_recycler_prefectures);
        emptyView = (TextView) rootView.findViewById(R.id.stamp_empty_message);
        loadingView = (ProgressBar) rootView.findViewById(R.id.stamp_loading);
        // The spinner starts visible because onViewCreated begins the check-in load at once; each
        // callback hides it.
        loadingView.setVisibility(View.VISIBLE);
        refreshLayout.setOnRefreshListener(refreshListener);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data
        checkInLoader = new CheckInLoader(getActivity());
        prefectureLoader = new PrefectureLoader(getActivity());
        prefectureLoader.callback = prefectureCallback;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Data
        checkInLoader.callback = checkInCallback;
        // Runs after onCreateView, so the views the callbacks touch are already bound, and the
        // callback is set before execute so the first page reaches checkInCallback.
        checkInLoader.execute();
    }

    @Override
    public void onResume() {
        // Tracking
        AnalyticsTracker at = new AnalyticsTracker(getContext());
        // The page name string is formatted with the country code string as its argument.
        c.c.a.a.PageTracker.trackPage(at, getActivity(), getString(R.string.page_name_stamp_book, getString(R.string.adobe_country_code)));
        super.onResume();
    }

    @Override
    public void onScreenShown() {
        initToolbar();
        setToolbarTitle(getContext().getString(R.string.stamp_fragment), getString(R.string.accessibility_stamp_fragment));
        showToolbar();
    }

    /*
     * 表示メソッド
     */
    public TextView stampCountView, descriptionView;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView checkInRecycler, prefectureRecycler;
    public TextView emptyView;
    public ProgressBar loadingView;
    // チェックイン履歴
    public int stampCount;
    /**
     * Number of check-in rows already in the grid; loadMoreCallback uses it as the start index of
     * the rows it announces as inserted.
     */
    public int loadedCount;
    /**
     * Adapter of the check-in grid only, kept so later pages can notify it of inserted rows.
     */
    public StampAdapter stampAdapter;

    /**
     * Shows the count text and its accessibility text formatted with cnt, or removes the view from
     * layout (GONE) when showCount is false.
     */
    public final void updateStampCount(boolean showCount, int cnt) {

        if (showCount) {
            stampCountView.setVisibility(View.VISIBLE);
            stampCountView.setText(getContext().getString(R.string.stamp_count, cnt));
            stampCountView.setContentDescription(getContext().getString(R.string.accessibility_stamp_count, cnt));
        } else {
            stampCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds each grid that has data; an empty list leaves its grid untouched, and updateViews
     * then shows the empty message instead.
     */
    public static void updateLists(StampBookFragment f) {
        if (f.checkInItems.size() != 0) {
            f.setupRecycler(f.checkInRecycler, f.checkInItems, SortMode.CheckIn);
        }
        if (f.prefectureItems.size() != 0) {
            f.setupRecycler(f.prefectureRecycler, f.prefectureItems, SortMode.Prefectures);
        }
    }

    /**
     * The other mode's grid is set INVISIBLE, keeping its layout space, while an empty grid of the
     * current mode is set GONE. In check-in mode the description stays visible even with no items;
     * in prefecture mode the stamp count is always hidden and the description is cleared and
     * hidden when there are no items.
     */
    public static void updateViews(StampBookFragment f) {

        if (f.sortMode.equals(SortMode.CheckIn)) {
            f.descriptionView.setVisibility(View.VISIBLE);
            f.descriptionView.setText(f.getString(R.string.stamp_description_check_in));
            f.descriptionView.setContentDescription(f.getString(R.string.accessibility_stamp_description_check_in));
            if (f.checkInItems.size() != 0) {
                f.checkInRecycler.setVisibility(View.VISIBLE);
                f.prefectureRecycler.setVisibility(View.INVISIBLE);
                f.emptyView.setVisibility(View.INVISIBLE);
            } else {
                f.checkInRecycler.setVisibility(View.GONE);
                f.prefectureRecycler.setVisibility(View.INVISIBLE);
                f.emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            f.updateStampCount(false, f.prefectureItems.size());
            if (f.prefectureItems.size() != 0) {
                f.checkInRecycler.setVisibility(View.INVISIBLE);
                f.prefectureRecycler.setVisibility(View.VISIBLE);
                f.emptyView.setVisibility(View.INVISIBLE);
                f.descriptionView.setVisibility(View.VISIBLE);
                f.descriptionView.setText(f.getString(R.string.stamp_description_prefectures));
                f.descriptionView.setContentDescription(f.getString(R.string.accessibility_stamp_description_prefectures));
            } else {
                f.checkInRecycler.setVisibility(View.INVISIBLE);
                f.prefectureRecycler.setVisibility(View.GONE);
                f.emptyView.setVisibility(View.VISIBLE);
                f.descriptionView.setText("");
                f.descriptionView.setContentDescription("");
                f.descriptionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Error state: hides the count, description and both grids and leaves only the empty message;
     * sort labels and the spinner are not touched here.
     */
    public static void resetViews(StampBookFragment f) {
        f.stampCountView.setVisibility(View.GONE);
        f.descriptionView.setVisibility(View.GONE);
        f.checkInRecycler.setVisibility(View.GONE);
        f.prefectureRecycler.setVisibility(View.GONE);
        f.emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Each call installs a new two-column GridLayoutManager and a new StampAdapter over the given
     * list, so the grid restarts from the list's current contents.
     */
    public final void setupRecycler(RecyclerView recycler, List<ShopCheckin> items, SortMode sortMode) {
        recycler.setHasFixedSize(true);
        recycler.setNestedScrollingEnabled(true);

        recycler.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Adapter
        if (SortMode.CheckIn.equals(sortMode)) {
            stampAdapter = new StampAdapter(getContext(), items, sortMode);
            recycler.setAdapter(stampAdapter);
            // The list is set up again after each load, so the listener is taken off before it is
            // added, or every scroll would load the next page once per setup.
            recycler.removeOnScrollListener(scrollListener);
            recycler.addOnScrollListener(scrollListener);
        } else {
            recycler.setAdapter(new StampAdapter(getContext(), items, sortMode));
        }
        recycler.getAdapter().notifyDataSetChanged();
    }

    /*
     * リスナー
     */
    // リスト最下部に来たら追加読込
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // canScrollVertically(1) is false once the grid can scroll no further down; only then,
        // with hasNextPage set on the loader, is the next page requested. For example, after a
        // first page of 20 rows, reaching the bottom runs execute and loadMoreCallback then
        // announces rows from index 20 on.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // リストが上の方にあったらrefresh不可
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(false);
            }

            if (refreshLayout.isEnabled()) {
                refreshLayout.setEnabled(false);
            }

            // リストが下の方で次ページがあったら追加読込
            if (!recyclerView.canScrollVertically(1)) {
                if (checkInLoader.hasNextPage) {
                    refreshLayout.setEnabled(true);
                    checkInLoader.execute();
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // nop.
        }
    };
    // スワイプ時処理
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Only stops the refresh indicator; no data is reloaded by a swipe.
        @Override
        public void onRefresh() {
            refreshLayout.setRefreshing(false);
        }
    };
    // ソート
    public View.OnClickListener sortClickListener = new View.OnClickListener() {
        // Flips the mode whichever label was tapped, swaps the selected and un-selected label
        // pairs, then either redraws from the cached list when that mode has loaded or shows the
        // spinner and runs its loader.
        @Override
        public void onClick(View v) {

            // 読み込み実行
            ApiRequest loader;

            if (sortMode.equals(SortMode.CheckIn)) {
                sortMode = SortMode.Prefectures;
                // ソート変更表示
                rootView.findViewById(R.id.sort_check_in_selected).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.sort_check_in_un_selected).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.sort_prefectures_selected).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.sort_prefectures_un_selected).setVisibility(View.INVISIBLE);
                // スタンプ数表示
                updateStampCount(false, stampCount);
                // 画面書き換え
                if (prefectureLoaded) {
                    updateViews(StampBookFragment.this);
                    return;
                } else {
                    // Not loaded yet, including after an earlier failure cleared the flag: show
                    // the spinner and run the prefecture loader below.
                    loadingView.setVisibility(View.VISIBLE);
                    loader = prefectureLoader;
                }
            } else {
                sortMode = SortMode.CheckIn;
                // ソート変更表示
                rootView.findViewById(R.id.sort_check_in_selected).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.sort_check_in_un_selected).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.sort_prefectures_selected).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.sort_prefectures_un_selected).setVisibility(View.VISIBLE);
                // スタンプ数表示
                updateStampCount(true, stampCount);
                // 画面書き換え
                if (checkInLoaded) {
                    updateViews(StampBookFragment.this);
                    return;
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    // If the check-in load failed earlier, checkInLoader still carries
                    // checkInCallback, since the swap to loadMoreCallback happens only on success,
                    // so this retry redoes the full first-page handling.
                    loader = checkInLoader;
                }
            }
            // 実行
            loader.execute();
        }
    };

    /*
     * コールバック
     */
    // チェックイン履歴
    public ApiRequest.ApiCallback checkInCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) {

            w.W();

            // プログレス
            loadingView.setVisibility(View.GONE);

            // ヘッダ情報セット
            stampCount = 0;
            // A count that is not an int resets the views and returns before checkInLoaded is set
            // and the callback is swapped, so the next switch to check-in mode loads again.
            if (jsonObject.has("count")) {
                try {
                    stampCount = jsonObject.getInt("count");
                } catch (JSONException e) {
                    // エラー
                    w.W();
                    e.getLocalizedMessage();
                    // その他のエラー
                    resetViews(StampBookFragment.this);
                    return;
                }
            }
            checkInLoaded = true;
            updateStampCount(true, stampCount);
            // 追加読込用にコールバック差し替え
            checkInLoader.callback = loadMoreCallback;
            // データ取得
            checkInItems = checkInLoader.getItems();
            // From here on, execute calls made by the scroll listener reach loadMoreCallback;
            // loadedCount records how many rows this first page gave.
            loadedCount = checkInItems.size();

            // リスト更新
            updateLists(StampBookFragment.this);

            // 画面更新
            updateViews(StampBookFragment.this);
        }

        // Clearing checkInLoaded lets the next switch back to check-in mode retry the load.
        @Override
        public void onError(int statusCode) {

            w.W();

            // プログレス
            loadingView.setVisibility(View.GONE);

            // その他のエラー
            checkInLoaded = false;
            resetViews(StampBookFragment.this);

            showErrorMessage(getString(R.string.api_error_message_failed));
        }

        // Handled the same way as onError.
        @Override
        public void onFailure(ApiRequest<?> callerRequest) {

            w.W();

            // プログレス
            loadingView.setVisibility(View.GONE);

            // その他のエラー
            checkInLoaded = false;
            resetViews(StampBookFragment.this);

            showErrorMessage(getString(R.string.api_error_message_failed));
        }
    };
    // チェックイン履歴の追加読込
    public ApiRequest.ApiCallback loadMoreCallback = new ApiRequest.ApiCallback() {
        // Worked example: with loadedCount 20 and a list grown to 35 items, rows 20 to 34 (15
        // rows) are announced as inserted and loadedCount becomes 35.
        @Override
        public void onSuccess(JSONObject jsonObject) {

            w.W();

            // リスト更新
            checkInItems = checkInLoader.getItems();
            // getItems() is the adapter's own list, grown by this page: the rows from loadedCount on
            // are new.
            stampAdapter.notifyItemRangeInserted(loadedCount, checkInItems.size() - loadedCount);
            loadedCount = checkInItems.size();
        }

        // A failed page only shows a message; the grid and loadedCount are left as they were.
        @Override
        public void onError(int statusCode) {

            w.W();

            showErrorMessage(getString(R.string.api_error_message_failed));
        }

        @Override
        public void onFailure(ApiRequest<?> callerRequest) {

            w.W();

            showErrorMessage(getString(R.string.api_error_message_failed));
        }
    };
    // 都道府県別
    public ApiRequest.ApiCallback prefectureCallback = new ApiRequest.ApiCallback() {
        // Items are split by the length of countryPrefCode; codes of any other length are left out
        // of the grid.
        @Override
        public void onSuccess(JSONObject jsonObject) {

            w.W();

            // プログレス
            loadingView.setVisibility(View.GONE);

            // 読み込み完了
            prefectureLoaded = true;

            // 3桁コード→2桁コードの順に並べる
            ArrayList<ShopCheckin> countries = new ArrayList<>();
            ArrayList<ShopCheckin> prefectures = new ArrayList<>();
            for (ShopCheckin checkin : prefectureLoader.getItems()) {
                if (checkin.countryPrefCode.length() == 3) {
                    countries.add(checkin);
                } else if (checkin.countryPrefCode.length() == 2) {
                    prefectures.add(checkin);
                }
            }

            // 3桁コード
            for (ShopCheckin checkin : countries) {
                prefectureItems.add(checkin);
            }
            // ２列並んだとき偶数になるよう調整
            if (countries.size() % 2 == 1) {
                // Example: 5 country entries plus one blank ShopCheckin make 6, so the first
                // 2-character entry starts a new row in the two-column grid instead of sharing the
                // last country row.
                prefectureItems.add(new ShopCheckin());
            }
            prefectureItems.size();
            // 2桁コード
            for (ShopCheckin checkin : prefectures) {
                prefectureItems.add(checkin);
            }

            // リスト更新
            updateLists(StampBookFragment.this);

            // 画面更新
            updateViews(StampBookFragment.this);
        }

        // Clearing prefectureLoaded makes the next switch to prefecture mode load again.
        @Override
        public void onError(int statusCode) {

            w.W();

            // プログレス
            loadingView.setVisibility(View.GONE);

            // その他のエラー
            prefectureLoaded = false;
            resetViews(StampBookFragment.this);

            showErrorMessage(getString(R.string.api_error_message_failed));
        }

        @Override
        public void onFailure(ApiRequest<?> callerRequest) {

            w.W();

            // プログレス
            loadingView.setVisibility(View.GONE);

            // その他のエラー
            prefectureLoaded = false;
            resetViews(StampBookFragment.this);

            showErrorMessage(getString(R.string.api_error_message_failed));
        }
    };
}
