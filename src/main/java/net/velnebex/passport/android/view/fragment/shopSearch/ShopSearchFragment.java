/*
 * Runs a shop search screen with a small map that ignores gestures, a list of checked-in shops,
 * nearby shops, recommended shops and up to ten followed stores, plus buttons that open web pages.
 * Each onResume starts a favorite-store request and a check-in history request. Each location fix
 * either starts two nearby-shop requests and centers the map on it, or shows the empty states.
 * Replies arrive through callback objects built with this fragment, and those call the show
 * methods that fill the RecyclerViews and add map markers. Every view must exist from onCreateView
 * before these run, and pendingRequest is set whenever another page is pushed or the screen stops.
 */
package net.velnebex.passport.android.view.fragment.shopSearch;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.y.w;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.api.ApiCallback;
import app.api.ApiRequest;
import app.api.CheckInShopRequest;
import app.api.FavoriteStoreRequest;
import app.api.NearbyShopRequest;
import app.common.base.CustomMapFragment;
import app.base.DisallowInterceptTouchListener;
import app.base.MapLocationFragment;
import app.coupon.decoration.CouponItemDecoration;
import app.loyalty.model.DistType;
import app.loyalty.model.StampCard;
import app.loyalty.model.tracking.TrackingEvent;
import app.util.AnalyticsTracker;
import net.velnebex.passport.android.util.AnalyticsKeys;
import app.util.StampUtils;
import app.url.UrlBuilder;
import app.ui.SafeClickListener;
import f.a.a.a.e0.checkin.CheckInHost;
import f.a.a.a.e0.checkin.CheckInListener;
import f.a.a.a.e0.checkin.CheckInShopAdapter;
import f.a.a.a.e0.checkin.FavoriteStoreAdapter;
import f.a.a.a.e0.checkin.FollowShopAdapter;
import f.a.a.a.e0.checkin.FollowShopHost;
import f.a.a.a.e0.checkin.FollowStateHost;
import app.shop.map.ApiErrorDialogFragment;
import app.shop.map.CheckInAnimationListener;
import app.shop.map.SearchFocusListener;
import app.shop.map.SearchTouchListener;
import app.shop.map.NearShopsCallback;
import app.shop.map.CheckInShopsCallback;
import app.shop.map.RecommendShopsCallback;
import app.shop.map.CheckInHistoryCallback;
import app.shop.map.ShopSearchMapFragment;
import app.shop.map.ShopWebLinkListener;
import app.shop.map.StampBookFragment;
import app.core.common.lib.ui.page.BackHandlingPage;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Receives marker and info-window clicks from the map once showMapAt registers it, and handles
 * back presses through handleBack.
 */
public class ShopSearchFragment extends MapLocationFragment implements
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        BackHandlingPage {

    public View rootView = null;
    public SearchView searchView;
    public GoogleMap googleMap = null;
    public TextView noShopView, aboutCheckInView, stampBookView;
    public RecyclerView checkInShopRecycler, recommendRecycler, nearRecycler, followingShopRecycler;
    public TextView recommendNoShopView, nearNoShopView;
    /**
     * checkInShops is the list that showCheckInShops reads for map markers. recommendShops is
     * replaced by the list from the check-in request in loadRecommendShops.
     */
    public List<Shop> checkInShops = new ArrayList<>(), nearShops = new ArrayList<>(), recommendShops = new ArrayList<>();
    public FrameLayout backgroundView;
    public EditText searchEditText;
    public Drawable closeIcon;
    /**
     * Read from the fragment arguments in onCreate. When null, the stamp book and map taps record
     * no analytics event.
     */
    public String transitionType;
    /**
     * Title of the marker whose info window is open, or null. onMarkerClick compares titles
     * against it to toggle the window.
     */
    public String selectedMarkerTitle;
    public AppCompatButton neighborhoodButton;
    public AppCompatButton prefecturesButton;
    public AppCompatButton followingShopButton;
    public ConstraintLayout followingShopArea;
    /**
     * Both requests are rebuilt on every onResume. Only the latest pair is kept here, and
     * onDestroy cancels only that pair.
     */
    public FavoriteStoreRequest favoriteRequest;
    public CheckInShopRequest checkInShopRequest;
    /**
     * Set by dataCallback, either from a fresh result or from the cache when the request fails.
     */
    public List<FavoriteStore> favoriteStores;

    /**
     * Sets the toolbar title, with a separate accessibility label, and makes the toolbar visible
     * whenever the screen is shown.
     */
    @Override
    public void onScreenShown() {
        initToolbar();
        setToolbarTitle(getString(R.string.shop_search_fragment), getString(R.string.accessibility_shop_search_fragment));
        showToolbar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // containsKey guards against an argument bundle that lacks the key, which leaves
        // transitionType null.
        if (getArguments() != null && getArguments().containsKey(AnalyticsKeys.TRANSITION_TYPE_KEY)) {
            transitionType = getArguments().getString(AnalyticsKeys.TRANSITION_TYPE_KEY);
        }

        // Both flags are inherited from MapLocationFragment and are turned off for this screen
        // before any location work starts.
        showErrorOnTimeout = false;
        updateFromLast = false;
    }

    /**
     * Inflates the layout and restyles the SearchView's inner widgets by their framework ids. It
     * adds the map area, creating a map fragment only when Play services are usable, and caches
     * every view the other methods use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.shop_search_fragment, container, false);
        backgroundView = (FrameLayout) rootView.findViewById(R.id.shop_search_view_background);

        // A local variable that shadows the field until the field is assigned at the end of this
        // block.
        SearchView searchView = (SearchView) rootView.findViewById(R.id.shop_search_view);

        EditText searchText = searchView.findViewById(R.id.search_src_text);
        searchText.setPadding(0, 0, 0,0);
        searchText.setHintTextColor(getContext().getResources().getColor(R.color.gray_item_label));
        searchText.setTextColor(getContext().getResources().getColor(R.color.gray500));
        // A focus listener on the inner text field, paired with backClickListener, which clears
        // that focus first.
        searchText.setOnFocusChangeListener(new SearchFocusListener(this, searchView));
        searchEditText = searchText;

        ImageView closeBtn = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeBtn.setImageResource(R.drawable.icon_search_close);
        closeIcon = closeBtn.getDrawable();

        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setImageResource(R.drawable.icon_search);

        ImageView goBtn = (ImageView) searchView.findViewById(R.id.search_go_btn);
        goBtn.setColorFilter(getContext().getResources().getColor(R.color.gray350), PorterDuff.Mode.SRC_ATOP);

        View view = searchView.findViewById(R.id.search_plate);
        view.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Turning iconified off by default keeps the search field expanded. clearFocus then stops
        // it from taking focus, and the keyboard, on first show.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getResources().getString(R.string.search_keyword_view_hint));
        searchView.clearFocus();
        searchView.setOnQueryTextListener(queryListener);
        this.searchView = searchView;

        LinearLayout mapContainer = (LinearLayout) rootView.findViewById(R.id.check_in_shop_map);
        ConstraintLayout mapLayout = (ConstraintLayout) rootView;
        // The map layout is inflated without a parent and attached to mapContainer only after the
        // map or the fallback has been set up.
        View map = inflater.inflate(R.layout.map_area, null);
        // The touch overlay gets a listener built with the root ConstraintLayout, so map touches
        // go through that listener before the scrolling parent.
        map.findViewById(R.id.touch).setOnTouchListener(new DisallowInterceptTouchListener(this, mapLayout));
        // The tag "MapFragment" added here is what showMapAt looks up. When Play services fail, no
        // map fragment is added, so showMapAt does nothing.
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            map.findViewById(R.id.disabled_map).setVisibility(View.GONE);
            CustomMapFragment mapFragment = CustomMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.map_area, mapFragment, "MapFragment").commit();
        } else {
            map.findViewById(R.id.disabled_map).setVisibility(View.VISIBLE);
            map.findViewById(R.id.map_area).setVisibility(View.GONE);
            // The status value is passed as both the error code and the request code of the
            // dialog.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(playServicesStatus, getActivity(), playServicesStatus);
            errorDialog.show();
        }
        mapContainer.addView(map);

        // チェックインしている店舗リスト
        checkInShopRecycler = (RecyclerView) rootView.findViewById(R.id.check_in_shop_recycler);

        // チェックインしている店舗がまだ無い場合文言
        noShopView = (TextView) rootView.findViewById(R.id.check_in_no_shop);

        // チェックイン店舗について(ボタン)
        aboutCheckInView = (TextView) rootView.findViewById(R.id.about_check_in_shop);
        aboutCheckInView.setPaintFlags(aboutCheckInView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // 下线

        // スタンプブックを見る(ボタン)
        stampBookView = (TextView) rootView.findViewById(R.id.stamp_book);
        stampBookView.setPaintFlags(stampBookView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // 下线

        // The comments below name each button's purpose. The listeners are attached in
        // onViewCreated.
        neighborhoodButton = (AppCompatButton) rootView.findViewById(R.id.find_shop_neighborhood_button);
        // 店舗を都道府県から探す(リンク)
        prefecturesButton = (AppCompatButton) rootView.findViewById(R.id.find_shop_prefectures_button);
        // フォロー
        followingShopArea = (ConstraintLayout) rootView.findViewById(R.id.following_shop_area);
        followingShopButton = (AppCompatButton) rootView.findViewById(R.id.following_shop_button);
        followingShopRecycler = (RecyclerView) rootView.findViewById(R.id.following_shop_recycler);
        // Touches on the dimmed background behind the search field go to a listener that holds
        // this fragment.
        backgroundView.setOnTouchListener(new SearchTouchListener(this));
        // おすすめの店舗リスト
        recommendRecycler = (RecyclerView) rootView.findViewById(R.id.follow_shop_recommend_recycler);

        // おすすめの店舗がまだ無い場合文言
        recommendNoShopView = (TextView) rootView.findViewById(R.id.follow_shop_recommend_no_shop);
        // 現在地から近い店舗リスト
        nearRecycler = (RecyclerView) rootView.findViewById(R.id.follow_shop_near_recycler);

        // 現在地から近い店舗がまだ無い場合文言
        nearNoShopView = (TextView) rootView.findViewById(R.id.follow_shop_near_no_shop);
        return rootView;
    }

    /**
     * Static helper. The fragment parameter is not read, and a null view makes the call do
     * nothing.
     */
    public static void setTransLoadingVisible(ShopSearchFragment fragment, View view, boolean visible) {
        if (view == null) return;
        view.findViewById(R.id.trans_loading).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Attaches the click handlers once the views exist. The about-check-in link uses the consumer
     * domain with flag false, while the three shop links use the corporate domain with flag true.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // チェックイン店舗について(ボタン)
        aboutCheckInView.setOnClickListener(new ShopWebLinkListener(this, UrlBuilder.buildTrackedUrl(getContext().getString(R.string.url_consumer_service_domain),
                getContext().getString(R.string.web_url_about_check_in_shop), false)));

        // スタンプブックを見る(ボタン)
        stampBookView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);

                // When transitionType is known, a tap event is logged with it before the stamp
                // book page is pushed.
                if (transitionType != null) {
                    TrackingEvent trackingEvent = new TrackingEvent();
                    trackingEvent.actionValue = getString(R.string.action_value_search_shop_stamp, transitionType);
                    new AnalyticsTracker(getContext()).trackAction(getString(R.string.action_menu_tap), trackingEvent);
                }

                pushFragment(StampBookFragment.class, null);
                // Set after pushing the stamp book page, the same as the map tap does.
                pendingRequest = true;
            }
        });

        neighborhoodButton.setOnClickListener(new ShopWebLinkListener(this, UrlBuilder.buildTrackedUrl(getContext().getString(R.string.url_corporate_domain),
                getContext().getString(R.string.web_url_shop_nearby), true)));

        // 店舗を都道府県から探す(リンク)
        prefecturesButton.setOnClickListener(new ShopWebLinkListener(this, UrlBuilder.buildTrackedUrl(getContext().getString(R.string.url_corporate_domain),
                getContext().getString(R.string.web_url_find_shop_prefectures), true)));

        // フォロー
        followingShopButton.setOnClickListener(new ShopWebLinkListener(this, UrlBuilder.buildTrackedUrl(getContext().getString(R.string.url_corporate_domain),
                getContext().getString(R.string.web_url_following_shop), true)));

        // Replaces the click handler of the activity's shared back button while this screen is in
        // front.
        getActivity().findViewById(R.id.buttonBack).setOnClickListener(backClickListener);
    }

    /**
     * The first back tap while the search text has focus only drops that focus. The next tap goes
     * to the activity's normal back handling.
     */
    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(searchEditText.isFocused())
                searchView.clearFocus();
            else
                getActivity().onBackPressed();
        }
    };

    /**
     * These six hosts are created when the fields initialize, each holding this fragment. They are
     * passed to the check-in and follow adapters so that row actions can reach the screen.
     */
    public CheckInHost checkInEventHost = new CheckInEventCallback(this);
    public CheckInShopAdapter.CheckInFragmentHost checkInLinkHost = new CheckInShopLinkCallback(this);
    public FollowShopAdapter.FollowFragmentHost followLinkHost = new FollowShopLinkCallback(this);
    public CheckInListener checkInResultHost = new CheckInResultCallback(this);

    public FollowShopHost followHost = new FollowShopCallback(this);
    public FollowStateHost unfollowHost = new UnfollowShopCallback(this);
    /** Set when one of the screen's links opened a web page. */
    public boolean webViewOpened;

    /** The hosts the check-in and follow rows reach this screen through. */
    public static class CheckInEventCallback implements CheckInHost {
        /**
         * Each host class stores the fragment in a final field given by its package-private
         * constructor, so only this file can build them.
         */
        public final ShopSearchFragment fragment;

        CheckInEventCallback(ShopSearchFragment fragment) {
            this.fragment = fragment;
        }
    }

    public static class CheckInResultCallback implements CheckInListener {
        public final ShopSearchFragment fragment;

        CheckInResultCallback(ShopSearchFragment fragment) {
            this.fragment = fragment;
        }
    }

    public static class CheckInShopLinkCallback implements CheckInShopAdapter.CheckInFragmentHost {
        public final ShopSearchFragment fragment;

        CheckInShopLinkCallback(ShopSearchFragment fragment) {
            this.fragment = fragment;
        }
    }

    public static class FollowShopCallback implements FollowShopHost {
        public final ShopSearchFragment fragment;

        FollowShopCallback(ShopSearchFragment fragment) {
            this.fragment = fragment;
        }
    }

    public static class UnfollowShopCallback implements FollowStateHost {
        public final ShopSearchFragment fragment;

        UnfollowShopCallback(ShopSearchFragment fragment) {
            this.fragment = fragment;
        }
    }

    public static class FollowShopLinkCallback implements FollowShopAdapter.FollowFragmentHost {
        public final ShopSearchFragment fragment;

        FollowShopLinkCallback(ShopSearchFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * The shop that followDialogListener follows. It must be set before the positive button is
     * pressed.
     */
    public Shop selectedShop;
    /**
     * Handles the followed-store reply. onError and onFailure both fall back to the cached list:
     * no cache gives an error message and hides the area, an empty cache only hides it, and
     * otherwise the cached stores are drawn.
     */
    public ApiRequest.ApiCallback dataCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int errorId) {
            w.W();

            favoriteStores = favoriteRequest.getCachedFavoriteStores();
            if (favoriteStores == null) {
                showErrorMessage(getString(R.string.api_error_message_failed_get_data));
                followingShopArea.setVisibility(View.GONE);
                return;
            }

            if (favoriteStores.size() == 0) {
                followingShopArea.setVisibility(View.GONE);
                return;
            }

            // The fallback path leaves the visibility of followingShopArea as it was. Only
            // onSuccess sets it to VISIBLE.
            showFollowingShops(ShopSearchFragment.this, favoriteStores);
        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();

            // A null or empty result hides the area without an error message, unlike the failure
            // paths.
            favoriteStores = favoriteRequest.getResult();
            if (favoriteStores != null){favoriteStores.size();}
            w.W();
            if (favoriteStores == null || favoriteStores.size() == 0) {
                followingShopArea.setVisibility(View.GONE);
                return;
            }

            followingShopArea.setVisibility(View.VISIBLE);
            showFollowingShops(ShopSearchFragment.this, favoriteStores);
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();

            favoriteStores = favoriteRequest.getCachedFavoriteStores();
            if (favoriteStores == null) {
                showErrorMessage(getString(R.string.api_error_message_failed_get_data));
                followingShopArea.setVisibility(View.GONE);
                return;
            }

            if (favoriteStores.size() == 0) {
                followingShopArea.setVisibility(View.GONE);
                return;
            }

            showFollowingShops(ShopSearchFragment.this, favoriteStores);
        }
    };

    /**
     * Static so that callback classes can call it with the fragment. Null or empty input leaves
     * the recycler untouched.
     */
    public static void showFollowingShops(ShopSearchFragment fragment, List<FavoriteStore> favoriteShops) {
        if (favoriteShops == null || favoriteShops.size() == 0)
            return;

        // add maximum 10 items
        if (favoriteShops.size() > 10) {
            // Copies items in order until ten are taken. For example, 14 stores become the first
            // 10, and the caller's list is not changed.
            List<FavoriteStore> tempStores = new ArrayList<>();
            for (FavoriteStore favoriteStore : favoriteShops) {
                tempStores.add(favoriteStore);
                if (tempStores.size() >= 10)
                    break;
            }

            favoriteShops = tempStores;
        }

        // A horizontal list with nested scrolling off, so the outer scroll view handles vertical
        // scrolling. A new adapter is built on every call.
        fragment.followingShopRecycler.setVisibility(View.VISIBLE);
        fragment.followingShopRecycler.setHasFixedSize(true);
        fragment.followingShopRecycler.setNestedScrollingEnabled(false);
        fragment.followingShopRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext(), LinearLayoutManager.HORIZONTAL, false));
        fragment.followingShopRecycler.setAdapter(new FavoriteStoreAdapter(fragment.getContext(), favoriteShops));
        fragment.followingShopRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Both methods return true, which tells the SearchView the event was handled, so its default
     * submit handling does not run.
     */
    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return true;
        }
    };

    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Accepts either the IME search action or a raw Enter key-down. The event may be null
            // for IME actions, so each key check tests for null first.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // hide keyboard when key Enter is pressed
                if (event != null && event.isShiftPressed()) {
                } else {
                    // Shift+Enter falls through to return false. Any other matching action hides
                    // the keyboard and consumes the event.
                    hideKeyboard();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Moves focus to a dummy view so the search text loses focus, then hides the soft keyboard for
     * the root window. HIDE_NOT_ALWAYS leaves a keyboard open if it was shown explicitly.
     */
    public final void hideKeyboard() {
        View view = rootView.findViewById(R.id.dummy_text_view);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Always reports the back press as handled. An iconified search view finishes the whole
     * activity, while an expanded one is collapsed instead.
     */
    @Override
    public boolean handleBack() {
        if (searchView.isIconified()) {
            w.W();
            getActivity().finish();
        } else {
            w.W();
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }

        return true;
    }

    /**
     * A null or empty list shows the no-shop text. Otherwise it rebuilds the vertical list adapter
     * with the three check-in hosts and adds map markers.
     */
    public final void showCheckInShops(List<Shop> shopList) {
        if (shopList == null || shopList.size() == 0) {
            noShopView.setVisibility(View.VISIBLE);
            checkInShopRecycler.setVisibility(View.GONE);
            return;
        }

        noShopView.setVisibility(View.GONE);
        checkInShopRecycler.setVisibility(View.VISIBLE);
        checkInShopRecycler.setHasFixedSize(true);
        checkInShopRecycler.setNestedScrollingEnabled(false);
        // An item decoration is added on every call that reaches this line.
        checkInShopRecycler.addItemDecoration(new CouponItemDecoration(getResources()));
        checkInShopRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        checkInShopRecycler.setAdapter(new CheckInShopAdapter(getContext(), shopList, checkInResultHost, checkInEventHost, checkInLinkHost));
        checkInShopRecycler.getAdapter().notifyDataSetChanged();
        // Markers come from the checkInShops field, not from the shopList argument, and are drawn
        // only once showMapAt has stored the map.
        if (googleMap != null && this.checkInShops != null) {
            if (this.checkInShops.size() != 0) {
                BitmapDescriptor iconStamp = BitmapDescriptorFactory.fromResource(R.drawable.acc_pin);
                for (Shop shopMarker : this.checkInShops) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(shopMarker.getLatLng()).title(shopMarker.shopName).icon(iconStamp);
                    Marker marker = googleMap.addMarker(options);
                    // The shop URL is kept as the marker tag. onInfoWindowClick reads it back as
                    // the page to open.
                    marker.setTag(shopMarker.url);
                }
            }
        }
    }

    /**
     * The same empty-state pattern as showCheckInShops. The adapter needs the host activity to be
     * a ModalActivity, or the cast throws.
     */
    public final void showNearShops(List<Shop> nearShops) {
        if (nearShops == null || nearShops.size() == 0) {
            nearNoShopView.setVisibility(View.VISIBLE);
            nearRecycler.setVisibility(View.GONE);
            return;
        }

        nearNoShopView.setVisibility(View.GONE);
        nearRecycler.setVisibility(View.VISIBLE);
        nearRecycler.setHasFixedSize(true);
        nearRecycler.setNestedScrollingEnabled(false);
        nearRecycler.addItemDecoration(new CouponItemDecoration(getResources()));
        nearRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        nearRecycler.setAdapter(new FollowShopAdapter(getContext(), (ModalActivity)getActivity(), nearShops, followHost, unfollowHost, true, followLinkHost));
        nearRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * A real fix starts two nearby-shop searches at the same coordinates, differing only in the
     * distance type. A default location shows an error, centers a placeholder map and puts both
     * lists into their empty state.
     */
    @Override
    public void onLocationReceived(Location location, boolean isDefaultLocation) {
        if (!isDefaultLocation) {
            // チェックインしている店舗リスト　リクエスト
            NearbyShopRequest headCheckInRequest = new NearbyShopRequest(getContext());
            headCheckInRequest.setSearchCondition(
                    location.getLatitude(),
                    location.getLongitude(),
                    DistType.CHECK_IN.getDistType(),
                    "0",
                    0);

            // Each callback receives both the fragment and its own request, so the reply can be
            // read from the request object.
            headCheckInRequest.callback = new CheckInShopsCallback(this, headCheckInRequest);
            w.W();
            headCheckInRequest.execute();

            // 現在地から近い店舗リスト　リクエスト
            NearbyShopRequest nearRequest = new NearbyShopRequest(getContext());
            nearRequest.setSearchCondition(
                    location.getLatitude(),
                    location.getLongitude(),
                    DistType.NEAR_BY_STORE
                            .getDistType(),
                    "0",
                    0);

            nearRequest.callback = new NearShopsCallback(this, nearRequest);
            w.W();
            nearRequest.execute();

            // false means the map may enable the my-location layer.
            showMapAt(location, false);
        } else {
            showErrorDialog(getString(R.string.get_location_failed), getString(R.string.get_location_failed_description));

            // リフレッシュを止める
            showMapAt(location, true);
            // No request runs on this path, so the loading view turned on in onResume is hidden
            // here.
            setLoadingVisible(false);
            showCheckInShops(null);
            showNearShops(null);
        }
    }

    /**
     * Opens the marker's page in a web view. The title is the shop name set in showCheckInShops,
     * and the tag URL is passed for both URL arguments.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        String storeName = marker.getTitle();
        String shopUrl = (String) marker.getTag();
        Context mContext = getContext();

        mContext.startActivity(WebViewActivity.createWebViewIntent(
                mContext,
                shopUrl,
                storeName,
                shopUrl));
    }

    /**
     * A second tap on the marker whose window is open closes it and consumes the click. Any other
     * marker becomes selected and returns false, so the map also performs its default marker
     * handling. Markers with equal titles count as the same selection.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTitle().equals(selectedMarkerTitle)) {
            selectedMarkerTitle = null;
            marker.hideInfoWindow();
            return true;
        }

        selectedMarkerTitle = marker.getTitle();
        marker.showInfoWindow();
        return false;
    }

    /**
     * Does nothing when no map fragment was added. Otherwise it waits for the map asynchronously,
     * stores it in googleMap, centers it on the location and locks all gestures, so a tap opens
     * the full map page.
     */
    public final void showMapAt(Location location, final boolean isPlaceholder) {
        final Fragment mapFragment = getChildFragmentManager().findFragmentByTag("MapFragment");
        if (mapFragment != null) {
            AccessibilityManager am =
                    (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            CustomMapFragment mFragment=(CustomMapFragment)mapFragment;
            // Only with touch exploration on, the header becomes a clickable target with a
            // description that opens the full map page.
            if ((am.isEnabled() && am.isTouchExplorationEnabled())) {
                ConstraintLayout headerLayout =
                        (ConstraintLayout) rootView.findViewById(R.id.shop_search_header_contents);
                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pushFragment(new ShopSearchMapFragment());
                        pendingRequest = true;
                    }
                });
                headerLayout.setContentDescription(
                        getContext().getString(R.string.accessibility_shop_search_map));
            }

            mFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap gMap) {
                    googleMap = gMap;

                    // For a real location, the my-location layer needs at least one location
                    // permission. Without both permissions the method returns here, so the camera,
                    // the settings and the listeners below are never set.
                    if (!isPlaceholder) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        googleMap.setMyLocationEnabled(true);
                    } else {
                        gMap.setMyLocationEnabled(false);
                    }

                    // The location parameter is captured by this callback and used when the map
                    // becomes ready.
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // Zoom 14 is fixed for both real and placeholder locations.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(latLng)     // Sets the center of the map to selected latitude & longitude
                            .zoom(14)
                            .build();

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    googleMap.setInfoWindowAdapter(infoWindowAdapter);

                    // Every gesture and control is off, so the embedded map only shows a view and
                    // passes taps to the listeners below.
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    googleMap.getUiSettings().setZoomGesturesEnabled(false);
                    googleMap.getUiSettings().setRotateGesturesEnabled(false);
                    googleMap.getUiSettings().setTiltGesturesEnabled(false);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    googleMap.getUiSettings().setCompassEnabled(false);
                    googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    // A map tap logs an event when transitionType is known, then pushes the full
                    // map page.
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            if (transitionType != null) {
                                TrackingEvent trackingEvent = new TrackingEvent();
                                trackingEvent.actionValue = getString(R.string.action_value_search_shop_map, transitionType);
                                new AnalyticsTracker(getContext()).trackAction(getString(R.string.action_menu_tap), trackingEvent);
                            }

                            pushFragment(new ShopSearchMapFragment());
                            pendingRequest = true;
                        }
                    });
                    googleMap.setOnMapLongClickListener(null);

                    // Marker and info-window clicks are routed to this fragment's own handlers.
                    googleMap.setOnMarkerClickListener(ShopSearchFragment.this);
                    googleMap.setOnInfoWindowClickListener(ShopSearchFragment.this);
                }
            });
        }
    }

    public GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        // Because getInfoWindow returns a view, the map uses it for the whole window, and
        // getInfoContents, which returns null, is not used.
        @Override
        public View getInfoWindow(Marker marker) {
            View view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
            TextView shopNameTextView = view.findViewById(R.id.shop_name);
            shopNameTextView.setText(marker.getTitle());
            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    /**
     * Places a stamp bitmap over the activity's overlay, with a jitter, rotation, opacity and tint
     * taken from a sequence seeded by the card's stampIndex. It then starts the check-in
     * animation, whose listener receives the overlay, the image and the shop.
     */
    public static void showStampAnimation(ShopSearchFragment fragment, StampCard stampCard, Bitmap bitmap, ImageView imageView, Shop shop) {
        // Screen size is the display width, and the image view is made a square of that width.
        int stampRealSize = StampUtils.getDisplaySize(fragment.getActivity().getApplicationContext()).x;
        float screenSize = stampRealSize;
        // 30 dp in pixels. For example, at density 3.0 that is 90 px.
        float minPadding = 30 * fragment.getResources().getDisplayMetrics().density;
        float stampSize = fragment.getResources().getDimensionPixelSize(R.dimen.animation_stamp_width);

        float padding = screenSize - minPadding;
        // make sure the stamp stays inside the minimum padding
        float stampScale = -1;
        // Shrinks the stamp only when it cannot fit with the padding. For example, on a 1080 px
        // screen with 90 px padding and a 1200 px stamp, 1290 > 1080, so the scale is 990/1200 =
        // 0.825 and stampSize becomes 990. With no shrink, stampScale stays -1 and no scale is
        // applied.
        if (stampSize + minPadding > screenSize) {
            stampScale = padding / stampSize; // calc scale factor
            stampSize = padding; // normalize stamp size
        }
        // set image view to real stamp size
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(stampRealSize, stampRealSize);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(params);

        imageView.setImageBitmap(bitmap);
        String accessibility_stamp_animation_no_title = stampCard.voiceoverImage;
        if (TextUtils.isEmpty(accessibility_stamp_animation_no_title)) {
            accessibility_stamp_animation_no_title = fragment.getString(R.string.accessibility_stamp_animation_no_title);
        }
        imageView.setContentDescription(accessibility_stamp_animation_no_title);

        final int stampSeed = stampCard.stampIndex;

        // The five nextRandom draws below run in a fixed order after this seed. Reordering them
        // changes which value feeds the offset, the rotation, the opacity and the color.
        StampUtils.randomSeed = stampSeed; // reset random seed

        // On a 1080 px screen the jitter reaches 54 px.
        final float jitterFactor = (float) (screenSize * 0.05); // 5%
        // For a non-negative draw, (r % 2000 - 1000) / 1000 lies in [-1.0, 0.999]. For example, r
        // = 1500 gives 0.5, which becomes a 27 px offset on a 1080 px screen.
        float randomOffsetX = (float) ((StampUtils.nextRandom() % 2000 - 1000) / 1000.0);
        float randomOffsetX_float = randomOffsetX * jitterFactor;

        float randomOffsetY = (float) ((StampUtils.nextRandom() % 2000 - 1000) / 1000.0);
        float randomOffsetY_float = randomOffsetY * jitterFactor;

        // The same [-1, 1) value is multiplied by pi/8 radians and then by degrees per radian, so
        // it spans about ±22.5 degrees. For example, 0.5 gives 11.25 degrees.
        float randomRotateDegree = (float) ((StampUtils.nextRandom() % 2000 - 1000) / 1000.0);
        // +-22.5 degree rotate (pi / 8 rad), converted to degree
        float randomRotateDegree_float = (float) (randomRotateDegree * 0.39269908169872414 * 57.29577951308232);

        // For a non-negative draw, 1 - (r % 500) / 1000 lies between 0.501 and 1.0. For example, r
        // = 250 gives 0.75, which becomes opacity 191 below.
        float randomAlpha = (float) (1.0 - StampUtils.nextRandom() % 500 / 1000.0); // calc 0.5 - 1.0

        // Remainders 1 to 5 pick their own tint. Remainder 6, and any value outside 1..5, falls to
        // the default, which shares case 0's color.
        int randomColor = (StampUtils.nextRandom() % 7);

        String primaryFilterColor;
        switch (randomColor) {
            case 1:
                primaryFilterColor = "#7fbe26";
                break;
            case 2:
                primaryFilterColor = "#4b8cca";
                break;
            case 3:
                primaryFilterColor = "#e67751";
                break;
            case 4:
                primaryFilterColor = "#6bc7f1";
                break;
            case 5:
                primaryFilterColor = "#f9be00";
                break;
            default:
            case 0:
                primaryFilterColor = "#8d80bb";
                break;
        }

        // Matrix order sets the order applied to image points: rotation about (stampSize/2,
        // stampSize/2) first, then the optional scale, then the centering translate, then the
        // jitter.
        final Matrix mm = new Matrix();
        // Centers a stamp of the possibly reduced size. For example, (1080 - 990) / 2 = 45 px on
        // each axis.
        mm.setTranslate(screenSize / 2 - stampSize / 2, screenSize / 2 - stampSize / 2);
        if (stampScale > 0)
            mm.preScale(stampScale, stampScale); // set scale factor
        // scale then rotate
        mm.postTranslate(randomOffsetX_float, randomOffsetY_float);
        mm.preRotate(randomRotateDegree_float, stampSize / 2, stampSize / 2);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(mm);
        // Converts the opacity factor to the 0 to 255 range that setImageAlpha takes, truncating
        // the fraction.
        final int imageOpacity = (int) (randomAlpha * 255);
        imageView.setImageAlpha(imageOpacity);
        int color = Color.parseColor(primaryFilterColor);
        imageView.setColorFilter(color);

        // The activity must contain a RelativeLayout with this id. Making it clickable makes the
        // overlay take taps while the stamp is shown.
        RelativeLayout overView = (RelativeLayout) fragment.getActivity().findViewById(R.id.overView);
        // 白背景
        overView.setClickable(true);
        overView.setBackgroundResource(R.color.transparent_white_background);
        overView.addView(imageView);
        Animation checkInAction = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.checkin_action);
        // The listener receives the overlay and the image view, along with the fragment and the
        // shop.
        checkInAction.setAnimationListener(new CheckInAnimationListener(fragment, overView, imageView, shop));
        imageView.startAnimation(checkInAction);
    }

    /**
     * Needs checkInShopRequest from onResume. A non-empty check-in shop list starts a
     * favorite-store request whose RecommendShopsCallback fills the recommend list. An empty or
     * null list shows the no-shop text instead.
     */
    public static void loadRecommendShops(final ShopSearchFragment fragment) {
        // チェックインしている店舗のおすすめリストリクエスト
        fragment.recommendShops.clear();
        // clear() empties the previous list object before the field is pointed at the request's
        // shop list.
        fragment.recommendShops = fragment.checkInShopRequest.getShops();
        if (fragment.recommendShops != null){fragment.recommendShops.size();}
        w.W();
        if (fragment.recommendShops != null && fragment.recommendShops.size() != 0) {
            w.W();
            FavoriteStoreRequest recommendRequest = new FavoriteStoreRequest(fragment.getContext());
            recommendRequest.callback = new RecommendShopsCallback(fragment, recommendRequest);
            recommendRequest.execute();
        } else {
            w.W();
            fragment.recommendRecycler.setVisibility(View.GONE);
            fragment.recommendNoShopView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every resume logs the page view, shows the loading view and starts both requests again,
     * replacing the previous request objects. The keyboard is hidden after super.onResume.
     */
    @Override
    public void onResume() {
        TrackingEvent mask = new TrackingEvent();
        new AnalyticsTracker(getContext()).trackPage(getActivity(), getString(R.string.page_name_shop_search, getString(R.string.adobe_country_code)), mask);
        setLoadingVisible(true);


        // Replies go to dataCallback, which fills the followed-store area.
        favoriteRequest = new FavoriteStoreRequest(getContext());
        favoriteRequest.callback = dataCallback;
        favoriteRequest.execute();

        // get check in shop data
        checkInShopRequest = new CheckInShopRequest(getActivity());
        // The history callback holds this fragment and the request field, which loadRecommendShops
        // later reads shops from.
        checkInShopRequest.callback = new CheckInHistoryCallback(this);
        checkInShopRequest.execute();

        super.onResume();
        hideKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set after super.onStop, in the same way as when another page is pushed.
        pendingRequest = true;
    }

    /**
     * Cancels only the requests last created in onResume, before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (favoriteRequest != null) {
            favoriteRequest.cancel();
        }
        if (checkInShopRequest != null) {
            checkInShopRequest.cancel();
        }
        super.onDestroy();
    }

    /**
     * Requires rootView from onCreateView. A call before then throws.
     */
    public final void setLoadingVisible(boolean visible) {
        rootView.findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The dialog's listener is Parcelable, but describeContents returns 0 and writeToParcel writes
     * nothing. A press on the positive button shows the activity-wide progress view, blocks back
     * presses and follows selectedShop through favoriteRequest.
     */
    public CheckInShopFollowDialogFragment.OnClickListener followDialogListener = new CheckInShopFollowDialogFragment.OnClickListener() {
        @Override
        public void onPositiveClick() {
            ModalActivity activity = (ModalActivity) getActivity();
            activity.findViewById(R.id.mainProgressView).setVisibility(View.VISIBLE);
            activity.backPressEnabled = false;

            // Needs both selectedShop and favoriteRequest to be non-null, or this throws. The
            // outcome goes to followCallback.
            favoriteRequest.follow(selectedShop.shopCode, followCallback);
        }

        @Override
        public void onNegativeClick() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    };

    /**
     * Every branch hides the progress view and turns back presses on again. onSuccess then removes
     * and re-adds this fragment in R.id.content, so its lifecycle runs again and onResume starts
     * the requests anew.
     */
    public ApiCallback followCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            ModalActivity activity = (ModalActivity) getActivity();
            activity.findViewById(R.id.mainProgressView).setVisibility(View.GONE);
            activity.backPressEnabled = true;
            w.W();

            // reload this fragment
            getFragmentManager().beginTransaction().remove(ShopSearchFragment.this).add(R.id.content, ShopSearchFragment.this).commit();
        }

        // The error dialog is posted 100 ms later on a Handler. It targets this fragment with
        // request code 0 and uses the fragment's manager at the moment it runs.
        @Override
        public void onError(final int errorId) {
            w.W();
            ModalActivity activity = (ModalActivity) getActivity();
            activity.findViewById(R.id.mainProgressView).setVisibility(View.GONE);
            activity.backPressEnabled = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiErrorDialogFragment dialogFragment = new ApiErrorDialogFragment();
                    dialogFragment.setTargetFragment(ShopSearchFragment.this, 0);
                    dialogFragment.showDialog(getFragmentManager());
                }
            }, 100L);
        }

        // Does the same as onError for failures that carry a message string, and the message
        // itself is not shown.
        @Override
        public void onFailure(String errorMessage) {
            w.W();
            ModalActivity activity = (ModalActivity) getActivity();
            activity.findViewById(R.id.mainProgressView).setVisibility(View.GONE);
            activity.backPressEnabled = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiErrorDialogFragment dialogFragment = new ApiErrorDialogFragment();
                    dialogFragment.setTargetFragment(ShopSearchFragment.this, 0);
                    dialogFragment.showDialog(getFragmentManager());
                }
            }, 100L);
        }
    };
}
