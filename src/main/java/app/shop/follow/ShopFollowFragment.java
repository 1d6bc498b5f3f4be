/*
 * Runs a first-run screen that gathers shops for the user to follow and then hands the selection
 * to a background service and the next screen. Network and location results arrive through
 * callbacks that meet at a few steps. Every outcome of the check-in request goes to
 * checkLocationAndLoad, every outcome of the nearby request reaches showNearbyStores through
 * ShopRequestListener, and a missing fix or a denied permission falls back to the check-in shops
 * alone. The two requests and both shop lists are fields shared by these callbacks. Preference
 * flags record that the notification and location prompts were answered.
 */
package app.shop.follow;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import app.api.ApiCallback;
import app.api.ApiRequest;
import app.api.CheckInShopRequest;
import app.api.NearbyShopRequest;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.ui.SafeClickListener;
import app.shop.list.ShopListAdapter;
import app.util.AnalyticsTracker;
import app.net.RequestParams;
import app.location.LocationResultCallback;
import app.location.LocationFinder;

import app.loyalty.model.DistType;
import app.base.BaseFragment;
import app.coupon.view.TopFragment;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.DenyListener;
import app.ui.dialog.PermissionDialogFragment;
import app.url.UrlBuilder;

import b.y.w;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.service.IntroFollowStoreService;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Screen flow: the notification dialog (code 200) leads to loadShops. The check-in request,
 * the location permission (code 101) and a location fix then feed the nearby-shop request. At most
 * three shops are listed for the user to select and follow.
 */
public class ShopFollowFragment extends BaseFragment implements LocationResultCallback, DenyListener, PermissionDialogFragment.PermissionListener, ConfirmDialogFragment.ConfirmListener {

    /**
     * Inflated in onCreateView. showNearbyStores and onLocationResult look up views in it
     * directly, while setLoadingVisible uses getView() and skips a null view.
     */
    public View             rootView;
    /**
     * Created in onViewCreated, and given a new ShopRequestListener as its callback on each
     * location fix.
     */
    public NearbyShopRequest nearbyRequest;
    public CheckInShopRequest checkInRequest;
    public LocationFinder locationFinder;
    /**
     * Replaced by the nearby request's list in showNearbyStores, where shops that are also
     * check-in shops are removed from it in place.
     */
    public List<Shop>       nearbyShops = new ArrayList<>();
    /**
     * Replaced by the check-in request's list in checkLocationAndLoad; without a location fix it
     * is cut down in place to three shops and shown directly.
     */
    public List<Shop>       checkInShops = new ArrayList<>();
    /**
     * Null until showStores runs; if the button is tapped before that, the service gets an empty
     * code list.
     */
    public ShopListAdapter storeAdapter;
    public MaterialButton followButton;

    /**
     * Callback for the push-status call made when notifications are denied. Success continues to
     * the shop lists. Error or failure shows a dialog with code 300, and confirming it runs
     * loadShops again.
     */
    public ApiCallback requestCallback = new ApiCallback() {

        @Override
        public void onError(int resultCode) {
            w.W();
            ConfirmDialogFragment.newInstance(ShopFollowFragment.this, 300, getResources().getString(R.string.api_error_message_failed))
                    .showDialog(getFragmentManager());
        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            loadShops();
        }

        @Override
        public void onFailure(String resultMessage) {
            w.W();
            ConfirmDialogFragment.newInstance(ShopFollowFragment.this, 300, getResources().getString(R.string.api_error_message_failed))
                    .showDialog(getFragmentManager());
        }
    };

    // load check-in shops, then check location permission
    public final void loadShops() {
        // The callback is set again before each execute, so a retry from the code 300 dialog
        // reuses the same request object. Success, error and failure all hide the loading view and
        // go on to the location step, so even a failed check-in request still leads to nearby
        // shops.
        checkInRequest.callback = new ApiRequest.ApiCallback() {
            @Override
            public void onError(int resultCode) {
                w.W();
                setLoadingVisible(getView(), false);
                checkLocationAndLoad(ShopFollowFragment.this);
            }

            @Override
            public void onFailure(ApiRequest<?> request) {
                w.W();
                setLoadingVisible(getView(), false);
                checkLocationAndLoad(ShopFollowFragment.this);
            }

            @Override
            public void onSuccess(JSONObject response) {
                w.W();
                setLoadingVisible(getView(), false);
                checkLocationAndLoad(ShopFollowFragment.this);
            }
        };
        this.checkInRequest.execute();
    }

    // check location permission
    public static void checkLocationAndLoad (ShopFollowFragment fragment) {
        // The check-in result is read here, once the request has finished, so both
        // showNearbyStores and the no-location fallback can use it later.
        fragment.checkInShops.clear();
        fragment.checkInShops = fragment.checkInRequest.getShops();

        // Fine location is required. When it is granted the fix is requested at once; otherwise
        // the system prompt with code 101 is shown and onRequestPermissionsResult carries on.
        boolean isAllow = ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        w.W();

        if (isAllow) {
            fragment.requestLocation();
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        }
    }

    /**
     * Check-in shops come first, in their own order. A nearby shop is added only if its shopCode
     * is not already a check-in shop and its countryCode is "tw" in any letter case. Example:
     * check-in [A, B] and nearby [B, C(tw), D(jp), E(TW)] give [A, B, C, E], which is then cut to
     * [A, B, C].
     */
    public static void showNearbyStores(ShopFollowFragment fragment) {
        fragment.nearbyShops.clear();
        fragment.nearbyShops = fragment.nearbyRequest.getShops();
        if (fragment.nearbyShops.size() != 0 || fragment.checkInShops.size() != 0) {

            List<Shop> returnShops = new ArrayList<>();
            returnShops.addAll(fragment.checkInShops);

            // Matches are removed through the iterator, which avoids the
            // ConcurrentModificationException that removing inside a for-each loop would throw.
            for (Shop checkInShop : fragment.checkInShops) {

                for (Iterator<Shop> iterator = fragment.nearbyShops.iterator(); iterator.hasNext();) {
                    Shop nearbyShop = iterator.next();
                    if (checkInShop.shopCode.equals(nearbyShop.shopCode)) {
                        iterator.remove();
                    }
                }
            }

            for (Shop nearbyShop : fragment.nearbyShops) {
                if ("tw".equals(nearbyShop.countryCode.toLowerCase())) {
                    returnShops.add(nearbyShop);
                }
            }

            // 最大3店舗表示
            int count = returnShops.size();
            // count starts at the size, so each pass removes the current last element; with five
            // shops it removes index 4 and then 3, leaving the first three.
            while (returnShops.size() > 3) {
                returnShops.remove(count-- - 1);
            }

            // The list can still be empty here when no check-in shops exist and every nearby shop
            // failed the country filter; the no-item message below is then shown.
            if (returnShops.size() != 0) {
                fragment.showStores(returnShops);
                return;
            }
        }
        fragment.rootView.findViewById(R.id.shop_follow_nearby_store_recycler).setVisibility(View.GONE);
        fragment.rootView.findViewById(R.id.shop_follow_nearby_store_no_item_message).setVisibility(View.VISIBLE);
    }

    /**
     * Each call builds a new adapter, so any earlier selection is dropped, and the follow button
     * reads the selection from the latest adapter. The page view is tracked only when a list is
     * shown, not when the no-item message is.
     */
    public void showStores(List<Shop> shops) {
        RecyclerView recyclerList = rootView.findViewById(R.id.shop_follow_nearby_store_recycler);
        recyclerList.setHasFixedSize(true);
        recyclerList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.storeAdapter = new ShopListAdapter(getContext(), shops);
        recyclerList.setAdapter(storeAdapter);
        recyclerList.getAdapter().notifyDataSetChanged();

        // 表示した時にトラッキング
        c.c.a.a.PageTracker.trackPage(new AnalyticsTracker(this.getContext())
                , this.getActivity()
                , this.getString(R.string.page_name_intro_store_follow, this.getString(R.string.adobe_country_code)));

    }


    @Override
    public void onScreenShown() {
        initToolbar();
        setToolbarTitle(getString(R.string.page_title_store_follow),getString(R.string.accessibility_page_title_store_follow));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView   = inflater.inflate(R.layout.shop_follow_fragment, container, false);
        // Looked up here so that onViewCreated can attach its listener.
        followButton = rootView.findViewById(R.id.start_up_app_button);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both requests exist before loadShops can run. onStart, which may show the notification
        // dialog, comes after onViewCreated, so the dialog's answer finds them already in place.
        this.checkInRequest  = new CheckInShopRequest(getActivity());
        this.nearbyRequest = new NearbyShopRequest(getActivity());
        // Once the notification dialog is answered, onStart no longer shows it, so a new view
        // loads the shops itself.
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("isFirstNotificationConfirm", true)) {
            loadShops();
        }

        followButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so further taps do nothing while this screen closes.
                followButton.setEnabled(false);

                ArrayList<String> storeCodes = new ArrayList<>();

                ShopListAdapter adapter = storeAdapter;
                if (adapter != null) {
                    storeCodes = new ArrayList<>();
                    // Only entries marked true are sent, and their keys become the store codes.
                    for (Map.Entry<String, Boolean> entry : adapter.selectionMap.entrySet()) {
                        if (entry.getValue()) {
                            storeCodes.add(entry.getKey());
                        }
                    }
                }

                // The codes go to the service as an ArrayList<String> extra under store_codes,
                // even when the list is empty.
                Intent intent = new Intent(getActivity(), IntroFollowStoreService.class);
                intent.putExtra("store_codes", storeCodes);
                getActivity().startService(intent);

                Intent regIntent = new Intent(getActivity(), ModalActivity.class);
                // A target extra that opened this activity is passed on to the next one.
                if (getActivity().getIntent().hasExtra("target")) {
                    regIntent.putExtra("target", getActivity().getIntent().getStringExtra("target"));
                }

                Fragment top = new TopFragment();
                // The Class object of TopFragment is passed, not the instance, and this activity
                // finishes after starting ModalActivity.
                regIntent.putExtra("fragmentClass", top.getClass());
                startActivity(regIntent);
                getActivity().finish();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // With the default of true the dialog appears on first run, and it appears again on each
        // start until onPermit or onDenied for code 200 stores false.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("isFirstNotificationConfirm", true)) {
            PermissionDialogFragment.newInstance(this,200).show(getFragmentManager(), "NotificationConfirmDialogFragment");
        }
    }

    @Override
    public void onConfirmed(int requestCode, int resultCode) {

        // Only code 300, the push-status error dialog, is handled; any other code is ignored.
        switch (requestCode) {
            case 300:
                loadShops();
                break;
        }
    }

    public final void setLoadingVisible(View rootView, boolean bool) {
        // getView() is null before the view exists or after it is destroyed, so a late callback
        // does nothing here instead of throwing.
        if (rootView == null) {
            return;
        }

        rootView.findViewById(R.id.loading).setVisibility(bool ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        // Each is null-checked because onDestroy can run before any location lookup has started or
        // before onViewCreated has created the requests.
        if (locationFinder != null) {
            locationFinder.stop();
        }
        if (nearbyRequest != null) {
            nearbyRequest.cancel();
        }
        if (checkInRequest != null) {
            checkInRequest.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onLocationResult(Location location) {
        if (location != null) {
            // Searches around the fix with the passport distance type. Whatever the outcome,
            // ShopRequestListener then hides the loading view and calls showNearbyStores.
            this.nearbyRequest.setSearchCondition(location.getLatitude(), location.getLongitude(), DistType.PASSPORT.getDistType(), "1");
            this.nearbyRequest.callback = new ShopRequestListener(this);
            this.nearbyRequest.execute();
        } else {
            // Without a fix, only the check-in shops are used: they are cut to the first three, or
            // the no-item message replaces the list when there are none.
            setLoadingVisible(getView(), false);
            // Use Local Shop list
            if (this.checkInShops.size() == 0) {
                rootView.findViewById(R.id.shop_follow_nearby_store_recycler).setVisibility(View.GONE);
                rootView.findViewById(R.id.shop_follow_nearby_store_no_item_message).setVisibility(View.VISIBLE);
            } else {
                int lastIndex = this.checkInShops.size() - 1;
                // lastIndex follows the shrinking end; with four shops it removes index 3 and
                // stops.
                while (this.checkInShops.size() > 3) {
                    this.checkInShops.remove(lastIndex--);
                }
                showStores(this.checkInShops);
            }
        }
    }

    public void requestLocation() {
        // The loading view stays visible until onLocationResult hides it when there is no fix, or
        // ShopRequestListener hides it after the nearby search.
        setLoadingVisible(getView(), true);
        // A new finder replaces any earlier one, and onDestroy stops only the latest.
        locationFinder = new LocationFinder(getContext(), this);
        locationFinder.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 101:
                // Permissions and grant results are read as parallel arrays, and only fine
                // location is acted on.
                for (int index = 0; index < permissions.length; index++) {
                    String permission =  permissions[index];
                    int grantResult = grantResults[index];

                    switch (permission) {
                        case Manifest.permission.ACCESS_FINE_LOCATION:

                            // Either answer stores the result in locationPermission and marks the
                            // first location prompt as answered. A grant then requests a fix; a
                            // denial calls onLocationResult(null) to fall back to the check-in
                            // shops.
                            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                SharedPreferences.Editor locationPermissionEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                locationPermissionEditor.putBoolean("locationPermission", true);
                                locationPermissionEditor.commit();
                                SharedPreferences.Editor firstPermissionEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                firstPermissionEditor.putBoolean("isFirstLocationConfirm", false);
                                firstPermissionEditor.commit();
                                requestLocation();
                            } else {
                                SharedPreferences.Editor locationPermissionEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                locationPermissionEditor.putBoolean("locationPermission", false);
                                locationPermissionEditor.commit();
                                SharedPreferences.Editor firstPermissionEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                firstPermissionEditor.putBoolean("isFirstLocationConfirm", false);
                                firstPermissionEditor.commit();
                                ShopFollowFragment.this.onLocationResult(null);
                            }
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onDenied(int requestCode) {
        // Code 100 takes the same no-location path as a denied system permission.
        if (requestCode == 100) {
            onLocationResult(null);
        } else if (requestCode == 200) {
            // 通知許可ならDenyだとしても通信
            SharedPreferences.Editor firstPermissionEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            // The flag is stored before the request, so a later onStart does not ask again even if
            // the request below fails.
            firstPermissionEditor.putBoolean("isFirstNotificationConfirm", false);
            firstPermissionEditor.commit();
            HttpClient httpClient = new HttpClient(getContext());
            ApiCallback callback = requestCallback;
            // The push-status URL is built from the corporate domain and the registration path
            // strings, and both message flags are sent as "1".
            String url = UrlBuilder.buildLocalizedUrl(MujiApplication.appContext.getString(R.string.url_corporate_domain),
                    MujiApplication.appContext.getString(R.string.api_regist_push_status));
            Context clientContext = httpClient.context;
            RequestParams params = new ApiParamsBuilder(clientContext).build();
            params.values.put("remindMessageFlag", "1");
            params.values.put("campaignMessageFlag", "1");
            // A non-null response is handed to requestCallback.onSuccess here, which continues
            // with loadShops.
            JSONObject response = httpClient.request(url, callback, params, false);
            if (response != null && callback != null) {
                callback.onSuccess(response);
            }
        }
    }

    @Override
    public void onPermit(int requestCode) {
        if (requestCode == 100) {
            // 位置情報許可の場合
            this.requestLocation();
        } else if (requestCode == 200) {
            // 通知を許可ならAPI通信
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            // The same flag is stored as in onDenied, but here no push-status request is made and
            // the shops load at once.
            editor.putBoolean("isFirstNotificationConfirm", false);
            editor.commit();
            loadShops();
        }
    }

}
