/*
 * Shows the shopping page, whose content comes from one JSON page-info response. On each resume a
 * new ShoppingPageLoader sends the request, and the result goes through pageLoadCallback. That
 * callback sets pageInfo, from the fresh object or from the loader's cached copy, and then calls
 * the static updateViews. updateViews shows or hides each section, binds its adapter and sizes the
 * recyclers. The fields pageInfo, pageLoader and failureCount, and the view fields bound in
 * onCreateView, are shared across these calls, so onCreateView must run before any callback. Taps
 * are tracked through actionListener, and the new-item button opens a web view through
 * navigateToWebView, which picks a navigation action by page type.
 */
package net.velnebex.passport.android.view.fragment.shopping;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.velnebex.passport.android.BackButtonListener;
import net.velnebex.passport.android.CloseButtonListener;
import app.api.ApiCallback;
import app.api.params.ApiParamsBuilder;
import app.core.shared.base.api.shopping.ShoppingPageLoader;
import app.image.FileCacheUtil;
import app.loyalty.model.tracking.TrackingEvent;
import app.shopping.listing.CategoryAdapter;
import app.shopping.listing.FeatureAreaAdapter;
import app.shopping.listing.FreeEditerAreaAdapter;
import app.shopping.listing.IndicatorPageChangeListener;
import app.shopping.listing.ItemClickHandler;
import app.shopping.listing.MaintenanceMessageAdapter;
import app.shopping.listing.MenuBannerAdapter;
import app.shopping.listing.SearchResultAdapter;
import app.shopping.listing.ViewCallback;
import app.base.BaseFragment;
import app.util.AnalyticsTracker;
import app.url.PageType;
import app.url.UrlBuilder;
import app.web.url.UrlClassifier;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.shopping.ShoppingPageInfo;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Registers itself in the application's static lifecycle listener list for its whole lifetime, so
 * an app state change triggers reload while the fragment exists.
 */
public class ShoppingFragment extends BaseFragment
    implements MujiApplication.AppLifecycleListener {

    /**
     * View references filled in onCreateView; they are null before then, so every method that
     * touches them must run after view creation.
     */
    public View rootView;
    public ScrollView scrollView;
    public RecyclerView maintenanceRecycler;
    public ViewPager featureAreaPager;
    public LinearLayout featureAreaIndicator;
    public RecyclerView freeAreaFirstRecycler;
    public TextView newItemLabel;
    public AppCompatButton newItemButton;
    public RecyclerView newItemRecycler;
    public RecyclerView menuAreaRecycler;
    public TextView cmsCategoryLabel;
    public RecyclerView cmsCategoryRecycler;
    public RecyclerView freeAreaSecondRecycler;
    public RecyclerView freeAreaThirdRecycler;

    /**
     * Counts error and failure callbacks since the last resume; only the step to 1 shows the error
     * message.
     */
    public int failureCount = 0;
    /**
     * Null until the first callback sets it; updateViews hides every section while it is null, and
     * a failed reload without cache leaves the previous value in place.
     */
    public ShoppingPageInfo pageInfo;
    /**
     * Replaced on every resume; the callbacks read this field when they run, so they always use
     * the most recent loader's context and cache.
     */
    public ShoppingPageLoader pageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the removal in onDestroy, so the static list drops this fragment once it is
        // destroyed.
        MujiApplication.lifecycleListeners.add(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply after the view is gone (tab left) has no page to show on.
        if (pageLoader != null) pageLoader.cancel();
    }

    @Override
    public void onDestroy() {
        // Removal happens before super.onDestroy, so no lifecycle event reaches the fragment while
        // it is being torn down.
        MujiApplication.lifecycleListeners.remove(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Each resume tracks a page view with an empty TrackingEvent; actionListener tracks the
        // same page name but sets a contributor.
        new AnalyticsTracker(getContext()).trackPage(
            getActivity(),
            getString(R.string.page_name_shopping, getString(R.string.adobe_country_code)),
            new TrackingEvent());

        // A new loader is created on each resume, so the callbacks below always read from the
        // loader of the latest request. The last one's request is dropped, so that onDestroyView
        // cancels every request still open.
        if (pageLoader != null) pageLoader.cancel();
        // The loader takes the fragment's current context, and the request URL below is built from
        // its context.
        pageLoader = new ShoppingPageLoader(getContext());
        ApiCallback callback = pageLoadCallback;
        // The same two string resources are combined again in onSuccess to rebuild the cache key,
        // so both URL builds must stay identical or the cache write uses a different key.
        String url = UrlBuilder.buildLocalizedUrl(pageLoader.context.getString(R.string.url_corporate_domain),
            pageLoader.context.getString(R.string.api_get_shopping_page_info));
        // A non-null return value is handed to onSuccess right away on this thread; the callback
        // is also given to the loader for its own replies.
        JSONObject object = pageLoader.request(url, callback, new ApiParamsBuilder(pageLoader.context).build(), true);
        if (object != null && callback != null) {
            callback.onSuccess(object);
        }
        // The failure counter restarts from zero on each resume. The error in
        // showErrorOnFirstFailure is therefore counted per resume.
        failureCount = 0;
        super.onResume();
    }

    @Override
    public void onScreenShown() {
        // Runs whenever the screen is shown, so the toolbar, back button and title are set again
        // each time.
        initToolbar();
        showBackButton();

        setToolbarTitle(getString(R.string.product_title), getString(R.string.accessibility_product_title));
    }

    /** Set recyclerView's height */
    public final void setRecyclerHeight(RecyclerView recyclerView, int listSize) {
        // Height is computed from the item count instead of measured: n * (image + margin) +
        // margin; e.g. 3 items, 200 px image, 16 px margin give 3 * 216 + 16 = 664 px. Free-area
        // recyclers use the menu image height here too.
        final int imageHeight = getResources().getDimensionPixelOffset(R.dimen.menu_area_image_height_normal);
        final int itemTopMargin = getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);
        final int itemBottomMargin = getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = listSize * (imageHeight + itemTopMargin) + itemBottomMargin;
        recyclerView.setLayoutParams(layoutParams);
    }

    /**
     * Shared by every request; each of its three paths sets or keeps pageInfo and ends in
     * updateViews, which also hides the progress indicator.
     */
    public ApiCallback pageLoadCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject object) {
            b.y.w.W();
            // pageInfo is parsed before the maintenance list is stripped below, so the screen
            // still shows maintenance messages while the cache does not hold them.
            pageInfo = new ShoppingPageInfo(object);
            // Reads the loader field at callback time, which is the loader of the latest resume.
            ShoppingPageLoader loader = pageLoader;
            String url = UrlBuilder.buildLocalizedUrl(loader.context.getString(R.string.url_corporate_domain),
                loader.context.getString(R.string.api_get_shopping_page_info));
            // Key is built from the same URL and a freshly built parameter set, matching what
            // onResume sent.
            String cacheKey = loader.buildCacheKey(url, new ApiParamsBuilder(loader.context).build());
            // The page is written only when the loader reports an existing cache file for this
            // key.
            if (loader.getCacheFile(cacheKey) != null) {
                // Maintenance messages are not cached
                object.remove("maintenance_message_list");
                // remove changes the response object in place after pageInfo was built from it;
                // getBytes() with no argument uses the platform default charset.
                FileCacheUtil.writeFile(loader.context, cacheKey, object.toString().getBytes());
                b.y.w.W();
            }
            updateViews(ShoppingFragment.this);
        }

        @Override
        public void onError(int statusCode) {
            b.y.w.W();
            // Falls back to the cached page when one exists; maintenanceList is cleared so the
            // maintenance section stays hidden, matching what onSuccess leaves in the cache.
            // statusCode is not used.
            if (pageLoader.cachedPageInfo() != null) {
                pageInfo = pageLoader.cachedPageInfo();
                pageInfo.maintenanceList = null;
            } else {
                // With no cache, pageInfo is left as it was, so a page from an earlier success
                // stays on screen and a first-ever failure hides every section.
                showErrorOnFirstFailure(ShoppingFragment.this);
            }
            updateViews(ShoppingFragment.this);
        }

        @Override
        public void onFailure(String message) {
            // Same fallback as onError; the message text is not used.
            b.y.w.W();
            if (pageLoader.cachedPageInfo() != null) {
                pageInfo = pageLoader.cachedPageInfo();
                pageInfo.maintenanceList = null;
            } else {
                showErrorOnFirstFailure(ShoppingFragment.this);
            }
            updateViews(ShoppingFragment.this);
        }
    };

    /**
     * Static, working only through the given fragment. Each section is handled on its own: a
     * non-null, non-empty list makes it visible and binds a new adapter and layout manager, and
     * anything else sets it to GONE. The activity cast at the end requires the fragment to be
     * attached to MainActivity.
     */
    public static void updateViews(ShoppingFragment fragment) {
        ShoppingPageInfo info = fragment.pageInfo;

        if (info != null) {
            // Maintenance Message
            if (info.maintenanceList != null && info.maintenanceList.size() != 0) {
                // A new layout manager and adapter are created on every call, so repeated updates
                // replace the previous bindings instead of changing them.
                fragment.maintenanceRecycler.setVisibility(View.VISIBLE);
                fragment.maintenanceRecycler.setHasFixedSize(true);
                fragment.maintenanceRecycler.setNestedScrollingEnabled(false);
                fragment.maintenanceRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
                fragment.maintenanceRecycler.setAdapter(new MaintenanceMessageAdapter(fragment.getContext(),
                    fragment.pageInfo.maintenanceList,
                    fragment.actionListener));
                // Called right after setAdapter, so the new adapter is told about its data at
                // once.
                fragment.maintenanceRecycler.getAdapter().notifyDataSetChanged();
            } else {
                // Hide if there is no data
                fragment.maintenanceRecycler.setVisibility(View.GONE);
            }

            // Feature Area
            if (info.specialArticleList != null && info.specialArticleList.size() != 0) {
                fragment.featureAreaPager.setVisibility(View.VISIBLE);
                // The indicator is shown only when there are at least two articles; with one
                // article the pager shows but the dots are hidden.
                if (fragment.pageInfo.specialArticleList.size() > 1) {
                    fragment.featureAreaIndicator.setVisibility(View.VISIBLE);
                } else {
                    fragment.featureAreaIndicator.setVisibility(View.GONE);
                }
                fragment.featureAreaPager.setAdapter(new FeatureAreaAdapter(fragment.getContext(),
                    fragment.pageInfo.specialArticleList,
                    fragment.actionListener));
                // A new listener is built on each update and holds its own copy of the container,
                // pager and indicator drawable.
                IndicatorPageChangeListener pageChangeListener = new IndicatorPageChangeListener(fragment.getContext(),
                    fragment.featureAreaIndicator,
                    fragment.featureAreaPager,
                    R.drawable.indicator_circle);
                // pageCount is set on the listener and read into indicatorCount in one expression;
                // it is at least 1 here because the list is non-empty.
                int indicatorCount = pageChangeListener.pageCount = fragment.pageInfo.specialArticleList.size();
                // Dots are built only when the listener has a container, so a missing indicator
                // view skips the dot setup but still runs selectIndicator below.
                if (pageChangeListener.container != null && indicatorCount > 0) {
                    pageChangeListener.pager.addOnPageChangeListener(pageChangeListener);
                    Resources resources = pageChangeListener.context.getResources();
                    // Clearing first keeps repeated updates from stacking a second row of dots.
                    pageChangeListener.container.removeAllViews();
                    for (int position = 0; position < pageChangeListener.pageCount; position++) {
                        View dot = new View(pageChangeListener.context);
                        // The cast applies to density alone, before multiplying, so a density of
                        // 2.75 becomes 2 and a dotSize of 8 gives 16.
                        int dotSize = (int) resources.getDisplayMetrics().density * pageChangeListener.dotSize;
                        int dotMargin = (int) resources.getDisplayMetrics().density * pageChangeListener.dotMargin;
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
                        // The first dot has no leading margin
                        if (position == 0) {
                            dotMargin = 0;
                        }
                        params.setMargins(dotMargin, 0, 0, 0);
                        dot.setLayoutParams(params);
                        dot.setBackgroundResource(pageChangeListener.indicatorDrawable);
                        // The first dot starts selected; selectIndicator below then moves the
                        // selection to the pager's actual current page.
                        dot.setSelected(position == 0);
                        pageChangeListener.container.addView(dot);
                    }
                }
                pageChangeListener.selectIndicator(pageChangeListener.pager.getCurrentItem());
            } else {
                // Hide if there is no data
                fragment.featureAreaPager.setVisibility(View.GONE);
                fragment.featureAreaIndicator.setVisibility(View.GONE);
            }

            // New Item List
            if (info.productSearchResultList != null && info.productSearchResultList.size() != 0) {
                // Label, button and list are shown and hidden together as one block.
                fragment.newItemLabel.setVisibility(View.VISIBLE);
                fragment.newItemButton.setVisibility(View.VISIBLE);
                fragment.newItemRecycler.setVisibility(View.VISIBLE);
                fragment.newItemRecycler.setHasFixedSize(true);
                fragment.newItemRecycler.setNestedScrollingEnabled(false);
                fragment.newItemRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
                fragment.newItemRecycler.setAdapter(new SearchResultAdapter(fragment.getContext(), fragment.pageInfo.productSearchResultList, fragment.actionListener));
                fragment.newItemRecycler.getAdapter().notifyDataSetChanged();
                //Set horizontal direction
                fragment.newItemRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext(), LinearLayoutManager.HORIZONTAL, false));
            } else {
                // Hide if there is no data
                fragment.newItemLabel.setVisibility(View.GONE);
                fragment.newItemButton.setVisibility(View.GONE);
                fragment.newItemRecycler.setVisibility(View.GONE);
            }

            // First Freearea
            if (info.firstFreeEditorAreaList != null && info.firstFreeEditorAreaList.size() != 0) {
                fragment.freeAreaFirstRecycler.setVisibility(View.VISIBLE);
                fragment.freeAreaFirstRecycler.setHasFixedSize(true);
                fragment.freeAreaFirstRecycler.setNestedScrollingEnabled(false);
                fragment.freeAreaFirstRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
                fragment.freeAreaFirstRecycler.setAdapter(new FreeEditerAreaAdapter(fragment.getContext(),
                    fragment.pageInfo.firstFreeEditorAreaList,
                    fragment.actionListener));
                fragment.freeAreaFirstRecycler.getAdapter().notifyDataSetChanged();
                // Set recyclerView's height
                fragment.setRecyclerHeight(fragment.freeAreaFirstRecycler, fragment.pageInfo.firstFreeEditorAreaList.size());
            } else {
                // Hide if there is no data
                fragment.freeAreaFirstRecycler.setVisibility(View.GONE);
            }

            // Menu Area
            if (info.menuBannerList != null && info.menuBannerList.size() != 0) {
                fragment.menuAreaRecycler.setVisibility(View.VISIBLE);
                fragment.menuAreaRecycler.setHasFixedSize(true);
                fragment.menuAreaRecycler.setNestedScrollingEnabled(false);
                fragment.menuAreaRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
                fragment.menuAreaRecycler.setAdapter(new MenuBannerAdapter(fragment.getContext(),
                    fragment.pageInfo.menuBannerList,
                    fragment.actionListener));
                fragment.menuAreaRecycler.getAdapter().notifyDataSetChanged();

                // Menu height per item is image plus text height plus the top margin, with one
                // bottom margin added; e.g. 2 items, 200 px image, 40 px text, 16 px margin give 2
                // * (240 + 16) + 16 = 528 px.
                ViewGroup recycler = fragment.menuAreaRecycler;
                int menuAreaCount = fragment.pageInfo.menuBannerList.size();
                int menuAreaImageHeight = fragment.getResources().getDimensionPixelOffset(R.dimen.menu_area_image_height_normal);
                int menuAreaTextHeight = fragment.getResources().getDimensionPixelOffset(R.dimen.menu_area_text_height);
                int menuAreaItemHeight = menuAreaImageHeight + menuAreaTextHeight;
                int menuAreaRecyclerTopMargin = fragment.getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);
                int menuAreaRecyclerBottomMargin = fragment.getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);

                ViewGroup.LayoutParams layoutParams = recycler.getLayoutParams();
                layoutParams.height = menuAreaCount * (menuAreaItemHeight + menuAreaRecyclerTopMargin) + menuAreaRecyclerBottomMargin;
                recycler.setLayoutParams(layoutParams);
            } else {
                // Hide if there is no data
                fragment.menuAreaRecycler.setVisibility(View.GONE);
            }

            // Second Freearea
            if (info.secondFreeEditorAreaList != null && info.secondFreeEditorAreaList.size() != 0) {
                fragment.freeAreaSecondRecycler.setVisibility(View.VISIBLE);
                fragment.freeAreaSecondRecycler.setHasFixedSize(true);
                fragment.freeAreaSecondRecycler.setNestedScrollingEnabled(false);
                fragment.freeAreaSecondRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
                fragment.freeAreaSecondRecycler.setAdapter(new FreeEditerAreaAdapter(fragment.getContext(),
                    fragment.pageInfo.secondFreeEditorAreaList,
                    fragment.actionListener));
                fragment.freeAreaSecondRecycler.getAdapter().notifyDataSetChanged();
                // Set recyclerView's height
                fragment.setRecyclerHeight(fragment.freeAreaSecondRecycler, fragment.pageInfo.secondFreeEditorAreaList.size());
            } else {
                // Hide if there is no data
                fragment.freeAreaSecondRecycler.setVisibility(View.GONE);
            }

            // Third Freearea
            if (info.thirdFreeEditorAreaList != null && info.thirdFreeEditorAreaList.size() != 0) {
                fragment.freeAreaThirdRecycler.setVisibility(View.VISIBLE);
                fragment.freeAreaThirdRecycler.setHasFixedSize(true);
                fragment.freeAreaThirdRecycler.setNestedScrollingEnabled(false);
                fragment.freeAreaThirdRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
                fragment.freeAreaThirdRecycler.setAdapter(new FreeEditerAreaAdapter(fragment.getContext(),
                    fragment.pageInfo.thirdFreeEditorAreaList,
                    fragment.actionListener));
                fragment.freeAreaThirdRecycler.getAdapter().notifyDataSetChanged();
                // Set recyclerView's height
                fragment.setRecyclerHeight(fragment.freeAreaThirdRecycler, fragment.pageInfo.thirdFreeEditorAreaList.size());
            } else {
                // Hide if there is no data
                fragment.freeAreaThirdRecycler.setVisibility(View.GONE);
            }

            // Category area
            if (info.categoryItems != null && info.categoryItems.size() != 0) {
                fragment.cmsCategoryLabel.setVisibility(View.VISIBLE);
                fragment.cmsCategoryRecycler.setVisibility(View.VISIBLE);
                fragment.cmsCategoryRecycler.setHasFixedSize(true);
                fragment.cmsCategoryRecycler.setNestedScrollingEnabled(false);
                fragment.cmsCategoryRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
                fragment.cmsCategoryRecycler.setAdapter(new CategoryAdapter(fragment.getContext(),
                    fragment.pageInfo.categoryItems,
                    fragment.categoryListener,
                    fragment.actionListener));
                fragment.cmsCategoryRecycler.getAdapter().notifyDataSetChanged();

                // Kept at 0, so it adds nothing to the height below.
                int categoryLabelHeaderMargin = 0;
                int categoryLabelHeight = fragment.getResources().getDimensionPixelOffset(R.dimen.category_label_height);
                int categoryLabelTopMargin = fragment.getResources().getDimensionPixelOffset(R.dimen.margin_top_huge);
                int categoryLabelBottomMargin = fragment.getResources().getDimensionPixelOffset(R.dimen.margin_bottom_normal);
                int categoryLabelMarginAndHeight = categoryLabelHeight + categoryLabelTopMargin + categoryLabelBottomMargin;
                int categoryListSize = fragment.pageInfo.categoryItems.size();
                // Two article cards share a row, which sets the row count for each category.
                int categoryItemNumberinEachRow = 2;
                // One row's height is the card height, two card spaces and one card margin;
                // getDimensionPixelOffset truncates while getDimensionPixelSize rounds.
                int categoryCardViewTotalOneHeight = fragment.getResources().getDimensionPixelOffset(R.dimen.category_image_card_view_height);
                categoryCardViewTotalOneHeight = categoryCardViewTotalOneHeight
                    + fragment.getResources().getDimensionPixelSize(R.dimen.category_image_card_view_space) * 2;
                categoryCardViewTotalOneHeight = categoryCardViewTotalOneHeight
                    + fragment.getResources().getDimensionPixelSize(R.dimen.category_image_card_view_margin);
                int categorySum = 0;
                // Rows per category are n / 2 + n % 2, the rounded-up half: 5 articles give 2 + 1
                // = 3 rows, 4 give 2, and 0 give 0.
                for (int i = 0; i < categoryListSize; i++) {
                    categorySum = categorySum + (
                        fragment.pageInfo.categoryItems.get(i).articleList.size() / categoryItemNumberinEachRow
                            + (
                            fragment.pageInfo.categoryItems.get(i).articleList.size() %
                                categoryItemNumberinEachRow)
                    );
                }

                // The cast requires the recycler's parent to be a ConstraintLayout; any other
                // parent throws ClassCastException here.
                ConstraintLayout.LayoutParams cmsCategoryLayoutParams =
                    (ConstraintLayout.LayoutParams) fragment.cmsCategoryRecycler.getLayoutParams();
                cmsCategoryLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;

                // Total is rows times row height plus one label block per category; e.g.
                // categories with 5 and 4 articles give 5 rows, so a 300 px row adds 1500 px plus
                // two label blocks.
                cmsCategoryLayoutParams.height =
                    categorySum * categoryCardViewTotalOneHeight
                        + categoryListSize * categoryLabelMarginAndHeight
                        + categoryLabelHeaderMargin;
                // Pins the list to both parent sides and below the category label, which it is
                // shown and hidden together with.
                cmsCategoryLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                cmsCategoryLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                cmsCategoryLayoutParams.topToBottom = R.id.cms_category_label;
                fragment.cmsCategoryRecycler.setLayoutParams(cmsCategoryLayoutParams);

            } else {
                // Hide if there is no data
                fragment.cmsCategoryLabel.setVisibility(View.GONE);
                fragment.cmsCategoryRecycler.setVisibility(View.GONE);
            }

        } else {
            // With no page info the sections are hidden one by one, as in the empty-list branches.
            fragment.cmsCategoryLabel.setVisibility(View.GONE);
            fragment.cmsCategoryRecycler.setVisibility(View.GONE);
            fragment.maintenanceRecycler.setVisibility(View.GONE);
            fragment.featureAreaPager.setVisibility(View.GONE);
            fragment.freeAreaFirstRecycler.setVisibility(View.GONE);
            fragment.menuAreaRecycler.setVisibility(View.GONE);
            fragment.freeAreaSecondRecycler.setVisibility(View.GONE);
            fragment.freeAreaThirdRecycler.setVisibility(View.GONE);
            fragment.newItemLabel.setVisibility(View.GONE);
            fragment.newItemButton.setVisibility(View.GONE);
            fragment.newItemRecycler.setVisibility(View.GONE);
        }

        // Runs on every path, including the cached and no-data ones. It resets the scroll to the
        // value of scrollView.getTop(), and the line after it hides the progress indicator that
        // onViewCreated shows.
        fragment.scrollView.scrollTo(0, fragment.scrollView.getTop());

        ((MainActivity) fragment.getActivity()).showProgress(false);
    }

    /**
     * Tracks the tap first, then opens the new-product list URL, built with the tracking flag set,
     * through navigateToWebView.
     */
    public View.OnClickListener newItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionListener.onLinkClicked();
            String url = UrlBuilder
                .buildTrackedUrl(getString(R.string.url_corporate_domain), getString(R.string.web_url_new_product_list), true);
            navigateToWebView(ShoppingFragment.this, url);
        }
    };

    /**
     * An empty ViewCallback that relies on the interface's defaults; it is passed only to
     * CategoryAdapter.
     */
    public ViewCallback categoryListener = new ViewCallback() {};

    /** What the section adapters' link listeners call on an item tap. */
    public interface LinkClickHandler extends ItemClickHandler {
        /**
         * newItemClickListener also calls this before it navigates.
         */
        void onLinkClicked();
    }

    /**
     * Passed to every section adapter. Each call tracks the shopping page with the shopping
     * contributor set and builds a new tracker from the fragment's current context.
     */
    public LinkClickHandler actionListener = new LinkClickHandler() {
        public void onLinkClicked() {
            TrackingEvent stats = new TrackingEvent();
            stats.contributor = getString(R.string.shopping_contributor);

            AnalyticsTracker tracker = new AnalyticsTracker(getContext());
            tracker.trackPage(getActivity(),
                getString(R.string.page_name_shopping, getString(R.string.adobe_country_code)),
                stats);
        }
    };

    /**
     * Example: a resume sets the count to 0, the first failure raises it to 1 and shows the
     * message, and a second failure raises it to 2 and shows nothing.
     */
    public static void showErrorOnFirstFailure(ShoppingFragment fragment) {
        // The counter is pre-incremented. The error shows on the first failure only, so a later
        // failure before the next resume shows nothing more.
        if (++fragment.failureCount == 1) {
            // The bottom view is hidden along with the message, and nothing in this class makes it
            // visible again.
            fragment.showErrorMessage(fragment.getString(R.string.api_error_message_failed_get_data));
            // Get the shopping fragment bottom view and hide;
            fragment.rootView.findViewById(R.id.shopping_fragment_bottom_view).setVisibility(View.GONE);
        }
    }

    /**
     * Finds the NavController through the activity's nav host fragment, classifies the URL, and
     * may append the stored barcode. It then resets the back and close button listeners and
     * navigates to one of four web-view destinations.
     */
    public static void navigateToWebView(ShoppingFragment fragment, String webViewUrl) {
        final NavController navController =
            ((CustomNavHostFragment) fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))
                .getNavController();
        int pageType = UrlClassifier.getPageType(fragment.getContext(), webViewUrl);

        // The barcode is read from the default shared preferences under "barcodeNo", with "" when
        // absent.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext);
        String barcode = preferences.getString("barcodeNo", "");

        // getBooleanQueryParameter returns false when appvi is absent, "false" or "0", so any of
        // those URLs gets an appvi parameter carrying the barcode; appvi=1 leaves the URL
        // unchanged.
        if (!(barcode == null ? "" : barcode).isEmpty() && !Uri.parse(webViewUrl).getBooleanQueryParameter("appvi", false)) {
            // Reads the same preference a second time and maps null to "" before appending.
            String appendedBarcode = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).getString("barcodeNo", "");
            webViewUrl =
                Uri.parse(webViewUrl).buildUpon()
                    .appendQueryParameter("appvi", appendedBarcode == null ? "" : appendedBarcode)
                    .build()
                    .toString();
        }

        ((MainActivity) fragment.getActivity()).findViewById(R.id.buttonBack)
            .setOnClickListener(new BackButtonListener((MainActivity) fragment.getActivity()));
        ((MainActivity) fragment.getActivity()).findViewById(R.id.actionbar_close_button)
            .setOnClickListener(new CloseButtonListener((MainActivity) fragment.getActivity()));

        // Before this branch the activity's back and close buttons get fresh listeners. Each
        // branch throws IllegalArgumentException on a null URL before building its bundle.
        // ProductDetail and OtherDetail also pass a null share_title.
        if (PageType.ProductDetail.getType() == pageType) {
            if (webViewUrl == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            Bundle bundle = new Bundle();
            bundle.putString("web_view_url", webViewUrl);
            bundle.putString("share_title", null);
            // Navigates with no NavOptions, so the action's own settings apply.
            navController.navigate(R.id.action_shopping_fragment_to_product_detail_web_view, bundle, null);
        } else if (PageType.ProductList.getType() == pageType) {
            if (webViewUrl == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            Bundle bundle = new Bundle();
            bundle.putString("web_view_url", webViewUrl);
            navController.navigate(R.id.action_shopping_fragment_to_product_list_web_view, bundle, null);
        } else if (PageType.OtherDetail.getType() == pageType) {
            if (webViewUrl == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            Bundle bundle = new Bundle();
            bundle.putString("web_view_url", webViewUrl);
            bundle.putString("share_title", null);
            // Only the other-detail destination gets the URL again as share_url.
            bundle.putString("share_url", webViewUrl);
            navController.navigate(R.id.action_shopping_fragment_to_other_detail_web_view, bundle, null);
        } else if (PageType.OtherList.getType() == pageType) {
            if (webViewUrl == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            Bundle bundle = new Bundle();
            bundle.putString("web_view_url", webViewUrl);
            navController.navigate(R.id.action_shopping_fragment_to_other_list_web_view, bundle, null);
        } else {
            // Any page type not matched above uses the same other-list action and bundle as
            // OtherList.
            if (webViewUrl == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            Bundle bundle = new Bundle();
            bundle.putString("web_view_url", webViewUrl);
            navController.navigate(R.id.action_shopping_fragment_to_other_list_web_view, bundle, null);
        }
    }

    @Override
    public void onAppStateChanged(boolean state) {
        // Every state change reloads, whatever the boolean is.
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view fields are bound here. updateViews and showErrorOnFirstFailure rely on them, so
        // they must run after this method.
        rootView = inflater.inflate(R.layout.fragment_shopping, container, false);
        scrollView = rootView.findViewById(R.id.shopping_scroll);
        maintenanceRecycler = rootView.findViewById(R.id.maintenance_recycler);
        featureAreaPager = rootView.findViewById(R.id.feature_area);
        featureAreaIndicator = rootView.findViewById(R.id.feature_area_indicator);
        freeAreaFirstRecycler = rootView.findViewById(R.id.free_area_first_recycler);
        newItemLabel = rootView.findViewById(R.id.shopping_new_item_label);
        newItemButton = rootView.findViewById(R.id.shopping_new_item_button);
        newItemRecycler = rootView.findViewById(R.id.new_item_area_recycler);
        menuAreaRecycler = rootView.findViewById(R.id.menu_area_recycler);
        cmsCategoryLabel = rootView.findViewById(R.id.cms_category_label);
        cmsCategoryRecycler = rootView.findViewById(R.id.cms_category_recycler);
        freeAreaSecondRecycler = rootView.findViewById(R.id.free_area_second_recycler);
        freeAreaThirdRecycler = rootView.findViewById(R.id.free_area_third_recycler);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The progress shown here stays visible until updateViews finishes. The button listener is
        // set here because newItemButton is bound only after onCreateView.
        super.onViewCreated(view, savedInstanceState);
        // Display progress on loading
        ((MainActivity) getActivity()).showProgress(true);
        newItemButton.setOnClickListener(newItemClickListener);
    }
}
