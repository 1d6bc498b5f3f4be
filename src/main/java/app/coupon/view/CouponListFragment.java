/*
 * Shows the member's coupons in a RecyclerView. Each resume asks the presenter to load, and
 * presenterCallback passes the answer to populateCoupons, which rebuilds the list and picks one of
 * two adapters. Errors and failures are drawn as an empty list, and a retry with request code -100
 * loads again. On pause, the first visible row and its pixel offset go into static fields. They
 * outlive this instance until onDestroy clears them, and ScrollRestoreTask applies them after a
 * rebuild.
 */
package app.coupon.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.y.w;

import c.c.a.a.PageTracker;

import app.util.AnalyticsTracker;
import app.member.core.lib.api.CouponListPresenter;
import app.screen.coupon.list.CouponAdapter;

import app.base.BaseFragment;
import app.loyalty.model.Gift;
import app.ui.dialog.RetryDialogFragment;

import java.util.ArrayList;
import java.util.List;

import tw.com.mujipassport.android.app.R;

public class CouponListFragment extends BaseFragment implements RetryDialogFragment.RetryListener {

    public ConstraintLayout backgroundLayout;
    public RecyclerView couponRecyclerView;
    public View rootView;

    public CouponListPresenter presenter;
    /**
     * A header placeholder first, then every loaded coupon in load order; each populateCoupons
     * call makes a new list.
     */
    public List<Gift> displayItems;

    /**
     * Groups of coupons by usePlace, filled only for the values "0", "1" and "2"; a coupon with
     * any other value appears only in displayItems.
     */
    public List<Gift> typeZeroCoupons;
    public List<Gift> typeTwoCoupons;
    public List<Gift> typeOneCoupons;
    /**
     * Static so the scroll state outlives one fragment instance: written in onPause, zeroed in
     * onDestroy, and read when ScrollRestoreTask runs.
     */
    public static int scrollPosition = 0;
    public static int scrollOffset = 0;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new CouponListPresenter(getContext());
        // Must be set before onResume calls load, because results reach the fragment only through
        // this callback.
        presenter.callback = presenterCallback;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.coupon_list_fragment, container, false);

        couponRecyclerView = rootView.findViewById(R.id.coupon_recycler);
        backgroundLayout = rootView.findViewById(R.id.coupon_back_area);

        return rootView;
    }

    @Override
    public void onScreenShown() {
        // header setting
        initToolbar();

        setToolbarTitle(getString(R.string.coupon_list_title),
                getString(R.string.accessibility_coupon_list_title));
        showToolbar();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        Context context = getContext();
        PageTracker.trackPage(new AnalyticsTracker(context), getActivity(),
                getString(R.string.page_name_coupon, getString(R.string.adobe_country_code)));
        super.onResume();

        // Loads on every resume, so the list is rebuilt each time the screen returns and the
        // scroll saved in onPause can be applied again.
        presenter.load(true);
    }

    @Override
    public void onPause() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) couponRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            scrollPosition = firstVisibleItemPosition;
            if (couponRecyclerView != null) {
                View firstVisibleItem = couponRecyclerView.getChildAt(0);
                // Offset of the first child's top from the padding edge, negative when it is
                // partly scrolled off; for example, a top of 10 with padding 16 stores -6, which
                // scrollToPositionWithOffset later reproduces.
                scrollOffset = firstVisibleItem != null ? firstVisibleItem.getTop() - couponRecyclerView.getPaddingTop() : 0;
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Zeroing here means a newly created instance starts at the top of the list.
        scrollPosition = 0;
        scrollOffset = 0;
    }

    @Override
    public void onRetry(int requestCode, int resultCode, int number, Bundle params) {
        // Only the retry dialog's request code -100 starts a reload; any other code is ignored.
        if(requestCode == -100) {
            presenter.load(true);
        }
    }

    /**
     * Callback that listens to presenter responses
     */
    public CouponListPresenter.Callback presenterCallback = new CouponListPresenter.Callback() {

        @Override
        public void onSuccess(List<Gift> coupons) {
            w.W();

            populateCoupons(coupons);
        }

        @Override
        public void onError(int errorCode) {
            w.W();

            // Errors show the same empty view as a successful answer with no coupons.
            List coupons = new ArrayList();
            populateCoupons(coupons);
        }

        @Override
        public void onFailure(String message) {
            w.W();

            List coupons = new ArrayList();
            populateCoupons(coupons);
        }
    };

    public void populateCoupons(List coupons) {

        Gift header = new Gift();

        displayItems = new ArrayList<>();
        typeZeroCoupons = new ArrayList<>();
        typeOneCoupons = new ArrayList<>();
        typeTwoCoupons = new ArrayList<>();
        // Index 0 always holds a header item, so both adapters get a leading row.
        displayItems.add(0, header);

        if (coupons == null || coupons.size() == 0) {
            // Both headers are the same Gift instance.
            displayItems.add(1, header); // add 2 Headers for empty view
            // make the background area to white
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            // make the background area to light gray
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.gray150));

            List<Gift> couponList = (List<Gift>) coupons;

            // For usePlace values "0", "2", "1", "0" this gives displayItems [header, c1, c2, c3,
            // c4], typeZeroCoupons [c1, c4], typeTwoCoupons [c2] and typeOneCoupons [c3].
            for (Gift item : couponList) {

                // put in appropriate array
                switch (item.usePlace) {
                    case "0":
                        typeZeroCoupons.add(item);
                        break;
                    case "1":
                        typeOneCoupons.add(item);
                        break;
                    case "2":
                        typeTwoCoupons.add(item);
                        break;
                }

                displayItems.add(item);
            }
        }

        couponRecyclerView.setHasFixedSize(true);
        couponRecyclerView.setNestedScrollingEnabled(true);
        couponRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // An empty list uses the single-list adapter. Otherwise the app.coupon adapter gets
        // displayItems first, then the non-empty groups in the order zero, two, one, plus the
        // display width in pixels.
        if (coupons.size() == 0) {
            RecyclerView.Adapter couponsAdapter = new CouponAdapter(getContext(), displayItems);
            couponRecyclerView.setAdapter(couponsAdapter);
        } else {
            List<List<Gift>> couponTypesList = new ArrayList<>();
            couponTypesList.add(displayItems);
            if (!typeZeroCoupons.isEmpty()) {
                couponTypesList.add(typeZeroCoupons);
            }
            if (!typeTwoCoupons.isEmpty()) {
                couponTypesList.add(typeTwoCoupons);
            }
            if (!typeOneCoupons.isEmpty()) {
                couponTypesList.add(typeOneCoupons);
            }
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Point point = new Point();
            // point.x is the display width in pixels that is passed to the adapter.
            display.getSize(point);
            app.coupon.CouponAdapter couponAdapter = new app.coupon.CouponAdapter(getContext(), couponTypesList, point.x);
            couponRecyclerView.setAdapter(couponAdapter);
        }

        if (couponRecyclerView.getAdapter() != null) {
            couponRecyclerView.getAdapter().notifyDataSetChanged();
        }

        // Scroll to the recorded position
        if (scrollPosition != 0 && scrollOffset != 0) {
            // Reached only when both saved values are nonzero.
            LinearLayoutManager layoutManager = (LinearLayoutManager)couponRecyclerView.getLayoutManager();
            if (layoutManager != null) {
                // Delayed 300 ms so the new adapter has time to lay out its rows; the task reads
                // the static fields when it runs, not at posting time.
                couponRecyclerView.postDelayed(new ScrollRestoreTask(this, layoutManager), 300);
            }
        }
    }
}
