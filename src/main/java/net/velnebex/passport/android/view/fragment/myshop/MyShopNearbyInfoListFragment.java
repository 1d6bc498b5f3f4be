/*
 * Shows a list of nearby-shop information for the shop ids passed in the required
 * "shop_nearby_info" argument. onCreate builds a NearbyInfoLoader and points its callback at
 * loadCallback; onCreateView reads the argument, gives the loader the ids and starts it. The
 * loader then reports through one of loadCallback's three methods. On success the list holds
 * everything the loader returned. On failure or error it falls back to the entries for the
 * argument's shop ids, or shows an error message when there are none. Closing the view cancels the
 * loader.
 */
package net.velnebex.passport.android.view.fragment.myshop;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.y.w;

import app.api.ApiRequest;
import app.api.ApiRequest.ApiCallback;
import shared.app.android.core.api.nearby.NearbyInfoLoader;
import app.base.BaseFragment;
import app.myshop.article.ShopNearbyAdapter;
import app.myshop.article2.MyShopNearbyInfoListFragmentArgs;
import app.core.common.lib.ui.page.BackHandlingPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.velnebex.passport.android.model.myshop.NearByInfoAllList;
import net.velnebex.passport.android.model.myshop.ShopNearbyInfo;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class MyShopNearbyInfoListFragment extends BaseFragment implements BackHandlingPage {

    public View rootView;
    public RecyclerView recyclerView;
    public ProgressBar loadingIndicator;

    /**
     * Filled only inside loadCallback and handed straight to the adapter; it stays null until the
     * loader reports.
     */
    public List<NearByInfoAllList> nearbyInfoList;
    public List<String> shopIdList = new ArrayList<>();

    public NearbyInfoLoader nearbyInfoLoader;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadCallback is a field initializer, so it already exists here; the callback must be set
        // before onCreateView calls execute.
        nearbyInfoLoader = new NearbyInfoLoader(getContext());
        nearbyInfoLoader.callback = this.loadCallback;

    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_my_shop_nearby_info_list, container, false);
        recyclerView = rootView.findViewById(R.id.myshop_nearby_info_recycler);
        loadingIndicator = rootView.findViewById(R.id.myshop_nearby_info_loading);
        loadingIndicator.setVisibility(View.VISIBLE);
        Bundle arguments = getArguments();
        HashMap<String, Object> map = new HashMap<>();
        // The argument is a Parcelable, and the Bundle needs this class loader to unmarshal it.
        arguments.setClassLoader(MyShopNearbyInfoListFragmentArgs.class.getClassLoader());
        if (!arguments.containsKey("shop_nearby_info")) {
            throw new IllegalArgumentException("Required argument \"shop_nearby_info\" is missing and does not have an android:defaultValue");
        }
        // Checks the declared type, not the value: it stops with UnsupportedOperationException if
        // ShopNearbyInfo could not travel in a Bundle at all.
        if (!Parcelable.class.isAssignableFrom(ShopNearbyInfo.class)
                && !Serializable.class.isAssignableFrom(ShopNearbyInfo.class)) {
            throw new UnsupportedOperationException(ShopNearbyInfo.class.getName()
                    + " must implement Parcelable or Serializable or must be an Enum.");
        }
        ShopNearbyInfo shopNearbyInfo = (ShopNearbyInfo) arguments.get("shop_nearby_info");
        if (shopNearbyInfo == null) {
            throw new IllegalArgumentException("Argument \"shop_nearby_info\" is marked as non-null but was passed a null value.");
        }
        map.put("shop_nearby_info", shopNearbyInfo);
        // Replaces the initial empty list with the argument's ids; the error handlers reuse this
        // same list for their fallback lookup.
        shopIdList = ((ShopNearbyInfo) map.get("shop_nearby_info")).shopIds;
        nearbyInfoLoader.setShopIds(shopIdList);
        nearbyInfoLoader.execute();
        return rootView;
    }

    @Override
    public void onScreenShown(){
        initToolbar();
        showBackButton();
        String title = getString(R.string.myshop_nearby_info_list_title);
        String contentDesc = getString(R.string.accessibility_myshop_nearby_info_list_title);
        setToolbarTitle(title, contentDesc);
    }

    @Override
    public boolean handleBack() {
        // Pops both the navigation controller's stack and the nav host's child fragment stack.
        // Returning true tells the caller that back was consumed here.
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
        NavHostFragment navHostFragment = (NavHostFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        FragmentManager fm = navHostFragment.getChildFragmentManager();
        fm.popBackStack();
        return true;
    }

    public ApiCallback loadCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject object) {
            // call all
            w.W();
            nearbyInfoList = nearbyInfoLoader.getAllNearbyInfo();
            // Every success or fallback path sets up the RecyclerView the same way. A fresh
            // LinearLayoutManager and a fresh adapter are made on each call, so a later reply
            // replaces the earlier list.
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(new ShopNearbyAdapter(getContext(), nearbyInfoList));
            recyclerView.getAdapter().notifyDataSetChanged();
            loadingIndicator.setVisibility(View.INVISIBLE);
        }
        @Override
        public void onFailure(ApiRequest<?> apiRequest) {
            // call with shop id
            w.W();
            nearbyInfoList = nearbyInfoLoader.getNearbyInfoList(shopIdList);
            // An empty fallback list leaves the RecyclerView without an adapter and shows the
            // error text instead. The loading indicator is hidden in both cases.
            if (nearbyInfoList.size() > 0) {
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(new ShopNearbyAdapter(getContext(), nearbyInfoList));
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                showErrorMessage(getString(R.string.nearly_info_error));
            }
            loadingIndicator.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onError(int statusCode) {
            w.W();
            // Same fallback as onFailure. The status code is not used.
            nearbyInfoList = nearbyInfoLoader.getNearbyInfoList(shopIdList);
            if (nearbyInfoList.size() > 0) {
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(new ShopNearbyAdapter(getContext(), nearbyInfoList));
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                showErrorMessage(getString(R.string.nearly_info_error));
            }
            loadingIndicator.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply after the view is gone has no page to show on; the next view loads again.
        nearbyInfoLoader.cancel();
    }
}
