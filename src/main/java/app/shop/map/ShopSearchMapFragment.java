/*
 * Shows shops near a point on a Google Map, with a bottom sheet that holds either a list of shops
 * or one shop's detail panel. onCreate builds the location provider. onCreateView binds the views,
 * the bottom sheet behavior and the listeners. onViewCreated seeds the coordinates and runs
 * checkLocationPermission, which either asks the location provider for a location or loads the map
 * and fetches shops at the current coordinates. loadNearbyShops fills the list, the markers and
 * two maps keyed by coordinate text. List taps and marker taps lead to showShopDetail, and
 * closeDetail returns to the list. The flags shopSelected, sheetStatus, talkBackEnabled and the
 * remembered camera fields are shared by the slide callback, closeDetail and
 * updateAccessibilityLayout, and every map call needs googleMap to be set by onMapReady first.
 */
package app.shop.map;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest;
import app.api.NearbyShopRequest;
import app.base.BaseFragment;
import app.loyalty.model.DistType;
import app.loyalty.model.tracking.TrackingEvent;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.DenyListener;
import f.a.a.a.e0.checkin.ShopListAdapter;
import app.util.AnalyticsTracker;
import app.util.DistanceFormatter;
import app.util.ShopStatus;
import app.location.LocationUpdateCallback;

import b.y.w;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * 近くの店舗を表示するフラグメント。
 */
public class ShopSearchMapFragment extends BaseFragment implements
        OnMapReadyCallback,
        LocationUpdateCallback.LocationOwner,
        LocationUpdateCallback.LocationHost,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener,
        DenyListener,
        ConfirmDialogFragment.ConfirmListener {

    /**
     * onDenied compares a dialog's request code with this value. LOCATION_PERMISSION is the code
     * given to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 100;
    private static final int LOCATION_PERMISSION = 101;

    /**
     * Request codes passed to showErrorDialog: DIALOG_LOADING when a shop fetch fails,
     * DIALOG_PERMISSION when location services are off.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_PERMISSION = 2;

    /**
     * Zoom used by setupMap and by the camera move of every search after the first; showShopDetail
     * zooms closer, to 15.
     */
    private static final float MAP_ZOOM = 13;

    /**
     * The defaults are parsed from string resources in onViewCreated, and the current pair starts
     * equal to them. showShopDetail treats "current equals default" as meaning no device location
     * was obtained. Distances in loadNearbyShops are measured from the current pair, not from the
     * searched point.
     */
    public double defaultLatitude;
    public double defaultLongitude;
    public double currentLatitude;
    public double currentLongitude;

    /**
     * Stays false until the first loadNearbyShops call. That call leaves the camera where setupMap
     * put it, and each later call animates to the searched point.
     */
    public boolean hasRequestedShops = false;
    public GoogleMap googleMap;
    public LocationUpdateCallback locationProvider;
    /**
     * Both maps use the latitude text followed by the longitude text as key (35.5 and 139.25 give
     * "35.5139.25"). They are cleared and refilled together on each successful fetch, and they
     * link a tapped marker to its shop and a list row to its marker.
     */
    public Map<String, Marker> markersByKey = new HashMap<>();
    public Map<String, Shop> shopsByKey = new HashMap<>();
    /**
     * Title of the marker whose info window is open. onMarkerClick compares it to toggle the
     * window off, and closeDetail clears it.
     */
    public String selectedMarkerTitle;

    public CoordinatorLayout bottomSheetContainer;
    public BottomSheetBehavior bottomSheetBehavior;
    /**
     * Pixel sizes read from dimension resources in onCreateView. They are compared with the
     * behavior's current peek height to tell the sheet's size.
     */
    public int peekHeightMax;
    public int peekHeightMin;
    public int peekHeightDetailMin;

    /**
     * Built with no arguments, so it posts to the Looper of the thread that constructs the
     * fragment. The slide callback uses it to defer the camera recentering.
     */
    public final Handler handler = new Handler();

    public ShopListAdapter mShopAdapter;
    public RecyclerView shopRecycler;
    public ConstraintLayout detailContainer;
    public AppCompatButton searchAroundButton;
    public TextView nearShopLabel;
    public AppCompatImageView closeButton;

    /** 店舗一覧から店舗を選択した時に立て、カメラ移動完了時に戻す */
    public boolean shopSelected = false;
    /** カメラ移動中かどうか */
    public boolean cameraMoving = false;
    public boolean detailVisible = false;
    /**
     * Set only when both location permissions come back granted in onRequestPermissionsResult.
     */
    public boolean permissionGranted = false;
    /**
     * Refreshed by updateAccessibilityLayout. When true, the sheet container is sized by state
     * instead of always filling its parent.
     */
    public boolean talkBackEnabled = false;

    public Integer cachedStatus = null;
    /**
     * Starts at the MIN status. closeDetail and updateAccessibilityLayout compare it with the MIN
     * and MAX statuses, and any other value is handled as the fully expanded or full-height case.
     */
    public Integer sheetStatus = ShopStatus.MIN.getStatus();

    /**
     * Starts at peekHeightMin and is reset to it in closeDetail. onSlide compares the behavior's
     * peek height with this value to detect a drag upward from the small sheet.
     */
    public int currentPeekHeight;
    /**
     * Lets onSlide skip callbacks whose offset equals the previous one.
     */
    public float lastSlideOffset;
    /**
     * Camera state that the slide callback recenters to. It is captured lazily when null, captured
     * in closeDetail, and cleared after showShopDetail moves the camera, so the next slide
     * captures the new view.
     */
    public LatLng lastCenter;
    public CameraPosition lastCameraPosition;
    public List<Shop> shops = new ArrayList<>();
    /**
     * Cleared once a drag past the threshold at maximum peek has snapped the sheet back. While
     * false, that snap does not run again.
     */
    public boolean expandAllowed = true;
    public AccessibilityManager accessibilityManager;
    public AccessibilityManager.AccessibilityStateChangeListener accessibilityListener;
    public View rootView;

    public ShopSearchMapFragment() {
        ShopStatus.MAX.getStatus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Double.parseDouble throws NumberFormatException if the resource text is not a number.
        // These runs after onCreateView, so searchAroundButton below is already bound.
        defaultLatitude = Double.parseDouble(getContext().getString(R.string.maps_default_latitude));
        defaultLongitude = Double.parseDouble(getContext().getString(R.string.maps_default_longitude));
        currentLatitude = defaultLatitude;
        currentLongitude = defaultLongitude;

        searchAroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any open detail first so the new results show in the list rather than
                // behind the detail panel.
                closeDetail();

                // Searches around the map camera's target, not the device location. This needs
                // googleMap, so a tap before onMapReady would fail on null.
                CameraPosition mapCenterCameraPosition = googleMap.getCameraPosition();
                loadNearbyShops(mapCenterCameraPosition.target.latitude, mapCenterCameraPosition.target.longitude);
            }
        });

        // Starts the location and data flow. Depending on permission and provider state, it either
        // requests a location or loads the map and shops at the default coordinates.
        checkLocationPermission();
    }

    /**
     * Inflates the layout and binds the views. It pulls the BottomSheetBehavior out of the sheet's
     * CoordinatorLayout params, then wires the list adapter, back key, close button, slide
     * callback and accessibility listener. Everything it stores is used by the later lifecycle and
     * map callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // レイアウトを作成
        rootView = inflater.inflate(R.layout.shop_search_map_fragment, container, false);
        shopRecycler = (RecyclerView) rootView.findViewById(R.id.shop_recycler);
        detailContainer = (ConstraintLayout) rootView.findViewById(R.id.shop_detail_contents);
        searchAroundButton = (AppCompatButton) rootView.findViewById(R.id.search_around_button);
        nearShopLabel = (TextView) rootView.findViewById(R.id.near_shop_label);
        closeButton = (AppCompatImageView) rootView.findViewById(R.id.close_button);
        // BottomSheetにセットするコンテナViewの取得
        bottomSheetContainer = (CoordinatorLayout) rootView.findViewById(R.id.bottomSheet);

        // Marks the "near shops" label as an accessibility heading so screen readers can jump to
        // it.
        ViewCompat.setAccessibilityHeading(nearShopLabel, true);

        peekHeightMax = getContext().getResources().getDimensionPixelSize(R.dimen.peek_height_max);
        peekHeightMin = getContext().getResources().getDimensionPixelSize(R.dimen.peek_height_min);
        peekHeightDetailMin = getContext().getResources().getDimensionPixelSize(R.dimen.peek_height_detail_min);
        // The sheet starts at the small peek height, matching the initial MIN sheetStatus and the
        // map padding set in setupMap.
        currentPeekHeight = peekHeightMin;

        // BottomSheetにセットする親のレイアウトを取得
        View bottomSheet = rootView.findViewById(R.id.standardBottomSheet);
        ViewGroup.LayoutParams rlp = bottomSheet.getLayoutParams();
        // Fails fast when the layout changes so the sheet is no longer a direct CoordinatorLayout
        // child, since no behavior could be read otherwise.
        if (!(rlp instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }

        // レイアウトに付属しているBottomSheetBehaviorを取得
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) rlp).getBehavior();
        // The behavior must be a BottomSheetBehavior, usually declared in the layout; any other
        // behavior stops view creation here.
        if (!(behavior instanceof BottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }

        // 制御するBottomSheetBehavior
        bottomSheetBehavior = (BottomSheetBehavior) behavior;

        // Starts with an empty list. loadNearbyShops later replaces items with the fetched shops
        // and notifies the adapter.
        mShopAdapter = new ShopListAdapter(getContext(), new ArrayList<Shop>()) {

            @Override
            public void onItemClick(View view, int position, Shop shop) {
                // Set before the marker lookup, and cleared by the next camera-idle event. While
                // true, onSlide does not adjust padding for a downward drag from the maximum peek.
                shopSelected = true;

                // Built the same way as the keys in loadNearbyShops, so a row for a shop at 35.0,
                // 139.5 looks up "35.0139.5". If no marker matches, for example before the map
                // exists, the tap does nothing more.
                final String key = String.valueOf(shop.getLatLng().latitude) + String.valueOf(shop.getLatLng().longitude);

                if (markersByKey != null && markersByKey.containsKey(key)) {
                    // onMarkerClick toggles the info window and records the title. If this shop's
                    // marker was already selected, the window is hidden, but the detail below is
                    // still shown.
                    onMarkerClick(markersByKey.get(key));
                    showShopDetail(shop, true);
                }
            }
        };

        // Viewに区切り線を表示
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_small));

        // Viewに区切り線を適応
        shopRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        shopRecycler.addItemDecoration(divider);
        shopRecycler.setHasFixedSize(false);
        shopRecycler.setAdapter(mShopAdapter);

        // The root view must be focusable and focused to receive key events through the listener
        // below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // Returns closeDetail's result, so Back is consumed only when a detail panel
                    // was open and otherwise reaches the activity.
                    return closeDetail();
                }
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is ignored here, since a click needs no consumed flag.
                closeDetail();
            }
        });

        // BottomSheetのスライドに合わせてマップのパディングと表示を調整する
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            // Runs for every drag frame. It resizes the map's bottom padding to follow the sheet,
            // recenters the camera, and snaps the sheet to maximum peek once a drag passes a
            // threshold.
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // スライド操作を受け取った後の処理を記述

                if (lastSlideOffset == slideOffset) return;

                // Stored before the checks below, so a repeated offset is ignored even when the
                // earlier frame changed nothing.
                lastSlideOffset = slideOffset;

                // slideOffsetがNaNの場合、TalkBack有効時はコンテナを全体の高さにする
                if (Double.isNaN(slideOffset)) {
                    // The container is only forced to full height when the screen reader flag is
                    // set; for a NaN offset otherwise, the code simply falls through to the height
                    // checks.
                    if (talkBackEnabled) {
                        ViewGroup.LayoutParams layoutParams = bottomSheetContainer.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        bottomSheetContainer.setLayoutParams(layoutParams);
                    }
                }

                float peekHeight;
                // True when the max-peek sheet is dragged down while no list tap is in flight, or
                // when the current-peek sheet is dragged up. Other drags leave padding and camera
                // alone.
                if ((bottomSheetBehavior.getPeekHeight() == peekHeightMax && slideOffset <= 0.0f && !shopSelected) ||
                        (bottomSheetBehavior.getPeekHeight() == currentPeekHeight && slideOffset >= 0.0f)) {
                    // 最大から最小またはその逆にスライド中の処理
                    if (bottomSheetBehavior.getPeekHeight() == peekHeightMax) {
                        // Base height is the maximum peek when at max, the detail minimum when the
                        // detail panel is showing, and otherwise the list minimum.
                        peekHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.peek_height_max);
                    } else if (detailContainer != null && detailContainer.getVisibility() == View.VISIBLE) {
                        peekHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.peek_height_detail_min);
                    } else {
                        peekHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.peek_height_min);
                    }

                    // スライドに合わせてマップのパディング幅を動的に変更
                    googleMap.setPadding(0, 0, 0, (int) (peekHeight + peekHeight * slideOffset));

                    // Posted with zero delay, so it runs after this callback returns. It animates
                    // back to the remembered center with the remembered zoom, bearing and tilt, so
                    // the padding change does not shift what the user was looking at. Example:
                    // base 300 px at offset -0.5 gives padding 300 + 300 × -0.5 = 150.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The center and camera are captured once and then reused on every
                            // frame until showShopDetail clears them.
                            if (lastCenter == null) {
                                lastCenter = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
                            }
                            if (lastCameraPosition == null) {
                                lastCameraPosition = googleMap.getCameraPosition();
                            }

                            LatLng latLng = new LatLng(lastCenter.latitude, lastCenter.longitude);
                            CameraPosition.Builder builder = new CameraPosition.Builder();
                            builder.target(latLng);
                            builder.zoom(lastCameraPosition.zoom);
                            builder.bearing(lastCameraPosition.bearing);
                            builder.tilt(lastCameraPosition.tilt);

                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                        }
                    }, 0);
                }

                // 一定の高さよりもbottomSheetを上げた場合、最大表示にする->すぐ戻ってしまうので、最大表示後はアクションを受け付けなくする
                if (bottomSheetBehavior.getPeekHeight() == peekHeightMax && slideOffset > 0.2 && expandAllowed) {
                    // At maximum peek, an upward drag past 0.2 collapses the sheet back to the
                    // same peek. Clearing the flag first stops repeated snaps on the following
                    // frames.
                    expandAllowed = false;
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    if (detailContainer != null && detailContainer.getVisibility() == View.VISIBLE) {
                        if (bottomSheetBehavior.getPeekHeight() == peekHeightMax) {
                            setDetailTextTruncated(false);
                        }
                    }
                }
                // From the current peek, an upward drag past 0.15 promotes the peek to maximum and
                // collapses at that height. Example: offset 0.16 promotes, offset 0.15 does not.
                // Once the peek is maximum, this branch no longer matches.
                if (bottomSheetBehavior.getPeekHeight() == currentPeekHeight && slideOffset > 0.15) {
                    expandAllowed = false;
                    bottomSheetBehavior.setPeekHeight(peekHeightMax);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    if (detailContainer != null && detailContainer.getVisibility() == View.VISIBLE) {
                        if (bottomSheetBehavior.getPeekHeight() == peekHeightMax) {
                            setDetailTextTruncated(false);
                        }
                    }
                }
            }
        });

        // アクセシビリティに変化があった場合の処理を記述
        accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Re-runs the layout update whenever the system turns accessibility on or off. onDestroy
        // removes this listener.
        accessibilityListener = new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean enabled) {
                updateAccessibilityLayout();
            }
        };
        accessibilityManager.addAccessibilityStateChangeListener(accessibilityListener);

        return rootView;
    }

    @Override
    public void onScreenShown() {
    }

    /**
     * Confirming either error dialog does nothing here; only onDenied reacts to a dialog.
     */
    @Override
    public void onConfirmed(int requestCode, int which) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it exists before onViewCreated's permission check may call
        // requestLastLocation. This fragment is passed as both owner and host.
        locationProvider = new LocationUpdateCallback(getContext(), this, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationProvider != null) {
            // Stops location updates while the fragment is paused, using the provider itself as
            // the registered callback.
            locationProvider.fusedLocationClient.removeLocationUpdates(locationProvider);
        }
    }

    @Override
    public void onResume() {
        // Tracks a page view on every resume, then re-reads the screen reader state, which may
        // have changed while the fragment was in the background.
        AnalyticsTracker ana = new AnalyticsTracker(getContext());
        ana.trackPage(getActivity(), getString(R.string.page_name_shop_search_map,
                getString(R.string.adobe_country_code)), new TrackingEvent());
        updateAccessibilityLayout();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the listener added in onCreateView so the system service stops calling into
        // a destroyed fragment.
        if (accessibilityManager != null && accessibilityListener != null) {
            accessibilityManager.removeAccessibilityStateChangeListener(accessibilityListener);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map before setupMap, which reads the field. Every method that touches
        // googleMap depends on this having run.
        this.googleMap = googleMap;

        setupMap();
    }

    /** マップを設定 */
    public final void setupMap() {
        // Moves the camera instantly to the current coordinates at MAP_ZOOM, flat and north-up,
        // and pads the bottom by the small peek so the sheet does not cover the centre. It then
        // wires the info window adapter, the marker and camera listeners, and the my-location
        // layer.
        LatLng latLng = new LatLng(currentLatitude, currentLongitude);
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(latLng);
        builder.zoom(MAP_ZOOM);
        builder.bearing(0.0f);
        builder.tilt(0.0f);

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
        googleMap.setPadding(0, 0, 0, getContext().getResources().getDimensionPixelOffset(R.dimen.peek_height_min));
        googleMap.setInfoWindowAdapter(infoWindowAdapter);

        // The my-location layer and button are enabled only when both fine and coarse permissions
        // are granted; otherwise the map works without them.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().isMyLocationButtonEnabled();
        }
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setIndoorEnabled(false);

        // マーカークリック時のリスナー
        googleMap.setOnMarkerClickListener(this);
        // マーカーのInfoWindowクリック時のリスナー
        googleMap.setOnInfoWindowClickListener( this);

        //カメラ移動中のイベントを取得
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                // Any camera move, by the user or by animation, marks the camera as moving until
                // the next idle event.
                cameraMoving = true;
            }
        });
        //カメラ移動完了のイベントを取得
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Ends a list-driven selection once the camera settles, so onSlide resumes
                // handling downward drags from the maximum peek.
                if (shopSelected) {
                    shopSelected = false;
                }
                cameraMoving = false;
            }
        });
    }

    /** マップを読み込む */
    public final void loadMapFragment() {
        // On the first call the map is fetched asynchronously and onMapReady later runs setupMap.
        // Once the map exists, calling this again re-runs setupMap, which recenters on the current
        // coordinates.
        if (googleMap == null) {
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_map);
            mapFragment.getMapAsync( this);
        } else {
            setupMap();
        }
    }

    /**
     * Fetches shops near the given point and, on success, distances and sorts them, refreshes the
     * list, and rebuilds the markers and key maps. Failures show a loading error dialog. The
     * request is executed after its callback is attached.
     */
    public final void loadNearbyShops(double latitude, double longitude) {
        final NearbyShopRequest request = new NearbyShopRequest(getContext());
        request.setSearchCondition(latitude , longitude, DistType.MAP.getDistType(), "0", 0);
        request.callback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                w.W();

                // Finishes the request before reading its shops in this handler; the failure and
                // error handlers do the same.
                request.finish();

                // Replaces the shop list with whatever the request returns, which may be null or
                // empty.
                shops = request.getShops();

                if (shops == null || shops.size() == 0) {
                    // 店舗が1件もない場合は店舗一覧を表示しない
                    shopRecycler.setVisibility(View.GONE);
                } else {
                    // 現在地と各店舗間の距離を計算。店舗一覧は現在地からの距離の近い順に表示し、マップ上のマーカーも一覧と同じ順にする
                    for (Shop shop : shops) {
                        // Location.distanceBetween writes the distance in meters into results[0],
                        // measured from the current coordinates rather than from the searched
                        // point.
                        float[] results = new float[3];
                        Location.distanceBetween(currentLatitude, currentLongitude,
                                shop.getLatLng().latitude, shop.getLatLng().longitude, results);
                        shop.distance = results[0];
                        // Formats the distance twice: visible text with the normal unit strings,
                        // and a spoken description with the accessibility unit strings.
                        shop.distanceText = DistanceFormatter.format(shop.distance,
                                getString(R.string.distance_unit_kilometers),
                                getString(R.string.distance_unit_meters));
                        shop.distanceDescription = DistanceFormatter.format(shop.distance,
                                getString(R.string.accessibility_distance_unit_kilometers),
                                getString(R.string.accessibility_distance_unit_meters));
                    }
                    // The list is sorted in place with ShopDistanceComparator before it reaches
                    // the adapter and the markers, so both follow the same order.
                    Collections.sort(shops, new ShopDistanceComparator(ShopSearchMapFragment.this));

                    shopRecycler.setVisibility(View.VISIBLE);
                    shopRecycler.setHasFixedSize(false);
                    // The adapter now holds the same list object as shops, so later changes to
                    // that list are visible to the adapter.
                    mShopAdapter.items = shops;
                    mShopAdapter.notifyDataSetChanged();
                }

                // If the response arrives before onMapReady, no markers are drawn and the key maps
                // keep their previous entries.
                if (googleMap != null) {
                    // マップをいったん空にする
                    googleMap.clear();
                    // Both key maps are cleared along with the map markers so no stale entry
                    // points to a removed marker.
                    markersByKey.clear();
                    shopsByKey.clear();

                    if (shops != null && shops.size() != 0) {
                        // One icon descriptor is shared by all markers.
                        BitmapDescriptor icPin = BitmapDescriptorFactory.fromResource(R.drawable.acc_pin);
                        for (Shop shop : shops) {
                            // Same key format as in the adapter click and in onMarkerClick;
                            // String.valueOf and Double.toString give the same text for a double.
                            final String key = String.format("%s%s", String.valueOf(shop.getLatLng().latitude), String.valueOf(shop.getLatLng().longitude));
                            MarkerOptions options = new MarkerOptions();
                            options.position(shop.getLatLng());
                            options.title(shop.shopName);
                            options.icon(icPin);
                            Marker marker = googleMap.addMarker(options);
                            // The tag holds the shop URL, which onInfoWindowClick reads back.
                            marker.setTag(shop.url);

                            // Two shops at identical coordinates share a key, so the later one
                            // replaces the earlier in both maps, though both markers stay on the
                            // map.
                            markersByKey.put(key, marker);
                            shopsByKey.put(key, shop);
                        }
                    }
                }
            }

            @Override
            public void onFailure(ApiRequest<?> apiRequest) {
                w.W();

                request.finish();

                // No title is given, only the failure description, with DIALOG_LOADING as request
                // code; onError below does the same for an error response code.
                showErrorDialog(null, getString(R.string.api_error_message_failed_get_data), DIALOG_LOADING);
            }

            @Override
            public void onError(int responseCode) {
                w.W();

                request.finish();

                showErrorDialog(null, getString(R.string.api_error_message_failed_get_data), DIALOG_LOADING);
            }
        };
        w.W();
        request.execute();

        // The first search keeps the camera from setupMap; later searches, such as the
        // search-around button, animate to the requested point.
        if (!hasRequestedShops) {
            hasRequestedShops = true;
        } else {
            animateCameraTo(latitude, longitude, MAP_ZOOM);
        }
    }

    /**
     * Animates the camera to the point at the given zoom with bearing and tilt reset to zero. It
     * needs googleMap to be set.
     */
    public final void animateCameraTo(double latitude, double longitude, float zoom) {
        LatLng latLng = new LatLng(latitude, longitude);
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(latLng);
        builder.zoom(zoom);
        builder.bearing(0.0f);
        builder.tilt(0.0f);
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }

    /**
     * Swaps the list for the detail panel. It raises the map padding and sheet to maximum peek,
     * fills name, distance and address, and builds the route and info buttons. When asked, it also
     * animates the camera to the shop. It needs googleMap and the views bound in onCreateView.
     */
    public final void showShopDetail(Shop shop, boolean animateCamera) {
        shopRecycler.setVisibility(View.GONE);
        nearShopLabel.setVisibility(View.GONE);

        float peekHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.peek_height_max);
        googleMap.setPadding(0, 0, 0, (int) peekHeight);
        // The peek height is set both before and after collapsing the sheet, so the collapse uses
        // the maximum height and that height remains afterwards.
        bottomSheetBehavior.setPeekHeight(peekHeightMax);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setPeekHeight(peekHeightMax);

        // With the screen reader on, the container fills its parent so the whole detail stays
        // reachable by the reader.
        if (talkBackEnabled) {
            ViewGroup.LayoutParams layoutParams = bottomSheetContainer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomSheetContainer.setLayoutParams(layoutParams);
        }

        // The detail views are looked up on each call rather than cached; setDetailTextTruncated
        // looks them up the same way.
        ViewGroup detailView = (ConstraintLayout) rootView.findViewById(R.id.shop_detail_contents);
        TextView name = detailView.findViewById(R.id.shop_name);
        TextView distance = detailView.findViewById(R.id.shop_distance);
        TextView address = detailView.findViewById(R.id.shop_address);
        name.setText(shop.shopName);
        name.setContentDescription(shop.shopName);
        distance.setText(shop.distanceText);
        distance.setContentDescription(shop.distanceDescription);
        address.setText(shop.address);
        address.setContentDescription(shop.address);

        Button routeButton = detailView.findViewById(R.id.button_store_route);
        Button shopInfoButton = detailView.findViewById(R.id.button_shop_info);
        String routeUri = null;

        // Google MapsのルートアプリへDeep Link
        // デバイスの位置情報が取得できている場合と、できていない場合で取得データに差があるため、分岐して処理を行う
        if (currentLatitude == defaultLatitude && currentLongitude == defaultLongitude) {
            // Equal coordinates mean no device location was obtained, so the route format gets the
            // default coordinates plus the URL-encoded address. The other format below takes only
            // the encoded address. UTF-8 is supported on every Java platform, so these catches are
            // not reached in practice.
            try {
                routeUri = getContext().getString(R.string.google_map_route_search_default_location,
                        String.valueOf(currentLatitude), String.valueOf(currentLongitude),
                        URLEncoder.encode(shop.address, "UTF-8"));
            } catch ( UnsupportedEncodingException e) {
            }
        } else {
            try {
                routeUri = getContext().getString(R.string.google_map_route_search_present_location,
                        URLEncoder.encode(shop.address, "UTF-8"));
            } catch ( UnsupportedEncodingException e) {
            }
        }

        Uri routeIntentUri = Uri.parse(routeUri);
        // The route button opens the parsed route URI through MapIntentClickListener.
        routeButton.setOnClickListener(new MapIntentClickListener(this, routeIntentUri));
        // Shows the full name and address with no line limit.
        setDetailTextTruncated(false);

        shopInfoButton.setVisibility(View.VISIBLE);
        shopInfoButton.setOnClickListener(new WebViewClickListener(this, shop.url, shop.shopName));
        if (animateCamera) {
            // Zooms closer than MAP_ZOOM. Clearing the remembered camera afterwards makes the next
            // slide capture the view around the shop.
            animateCameraTo(shop.getLatLng().latitude, shop.getLatLng().longitude, 15);
            lastCenter = null;
            lastCameraPosition = null;
        }
        detailVisible = false;
        // closeDetail relies on this visibility to decide whether there is anything to close.
        detailContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when a detail panel was open and has been closed, which the Back key
     * handler uses. Either way it clears the selected marker title and refreshes the accessibility
     * layout.
     */
    public final boolean closeDetail() {
        selectedMarkerTitle = null;
        if (detailContainer.getVisibility() == View.VISIBLE) {
            detailVisible = false;
            detailContainer.setVisibility(View.GONE);
            shopRecycler.setVisibility(View.VISIBLE);
            nearShopLabel.setVisibility(View.VISIBLE);

            // Captures the current visible center and camera, then animates to that same view so
            // the slide callback has fresh values to recenter on.
            lastCenter = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
            lastCameraPosition = googleMap.getCameraPosition();

            LatLng centerLatLng = new LatLng(lastCenter.latitude, lastCenter.longitude);
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(centerLatLng);
            builder.zoom(lastCameraPosition.zoom);
            builder.bearing(lastCameraPosition.bearing);
            builder.tilt(lastCameraPosition.tilt);

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));

            // Restores the sheet by sheetStatus. MIN resets to the small peek and its padding, MAX
            // keeps the maximum peek and its padding, and any other value expands the sheet fully.
            if (ShopStatus.MIN.getStatus().equals(sheetStatus)) {
                int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.peek_height_min);
                googleMap.setPadding(0, 0, 0, padding);
                currentPeekHeight = peekHeightMin;
                bottomSheetBehavior.setPeekHeight(currentPeekHeight);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else if (ShopStatus.MAX.getStatus().equals(sheetStatus)) {
                int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.peek_height_max);
                googleMap.setPadding(0, 0, 0, padding);
                bottomSheetBehavior.setPeekHeight(peekHeightMax);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            updateAccessibilityLayout();
            return true;
        }

        updateAccessibilityLayout();
        return false;
    }

    /**
     * True limits name and address to one line with an ending ellipsis; false removes the limit
     * and the ellipsis.
     */
    public final synchronized void setDetailTextTruncated(boolean truncated) {
        ViewGroup detailView = (ConstraintLayout) rootView.findViewById(R.id.shop_detail_contents);
        TextView name = detailView.findViewById(R.id.shop_name);
        TextView address = detailView.findViewById(R.id.shop_address);
        if (truncated) {
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            address.setMaxLines(1);
            address.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            name.setMaxLines(Integer.MAX_VALUE);
            name.setEllipsize(null);
            address.setMaxLines(Integer.MAX_VALUE);
            address.setEllipsize(null);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A second tap on the marker already selected hides its info window and clears the
        // selection without opening the detail.
        if (marker.getTitle().equals(selectedMarkerTitle)) {
            selectedMarkerTitle = null;
            marker.hideInfoWindow();
            return true;
        }

        selectedMarkerTitle = marker.getTitle();
        marker.showInfoWindow();

        // The key is rebuilt from the marker position in the same text form used when the marker
        // was added. A marker with no matching shop only shows its info window.
        String key = Double.toString(marker.getPosition().latitude) + Double.toString(marker.getPosition().longitude);
        if (shopsByKey != null && shopsByKey.containsKey(key)) {
            Shop shop = shopsByKey.get(key);
            showShopDetail(shop, true);
        }
        // Returning true consumes the tap, so the map's default behavior of centering on the
        // marker does not also run.
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String markerTitle = marker.getTitle();
        // The tag is the shop's page URL set when the marker was added. It is passed both as the
        // page and as the last argument.
        String markerUrl = (String) marker.getTag();
        // The intent is started from the fragment's context.
        Intent intent = WebViewActivity.createWebViewIntent(getContext(), markerUrl, markerTitle, markerUrl);
        getContext().startActivity(intent);
    }

    /**
     * getInfoWindow returns a whole custom view showing only the marker title, so getInfoContents
     * is not used and returns null. The popup is inflated again for every marker shown.
     */
    public GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(final Marker marker) {
            View popup = getLayoutInflater().inflate(R.layout.custom_info_window, null);
            TextView titleUi = popup.findViewById(R.id.shop_name);
            titleUi.setText(marker.getTitle());
            return popup;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    // 位置情報のパーミッション確認
    public final void checkLocationPermission() {
        // A request is made only when neither permission is held. The dialog answers
        // asynchronously, so this pass usually falls to the else branch below.
        // onRequestPermissionsResult then runs this method again once both are granted.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
        }
        // パーミッションが設定されていた場合に、位置情報がONになっているかを確認
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (isLocationEnabled(getContext())){
                // With permission and an enabled provider, control passes to the location
                // provider; this branch itself does not load the map or the shops.
                locationProvider.requestLastLocation();
            } else {
                // With location services off, the map and shops load at the current coordinates,
                // which still equal the defaults, and an error dialog is shown.
                loadMapFragment();
                loadNearbyShops(currentLatitude, currentLongitude);
                showErrorDialog(getString(R.string.get_location_failed), getString(R.string.get_location_failed_description), DIALOG_PERMISSION);
            }
        } else {
            loadMapFragment();
            loadNearbyShops(currentLatitude, currentLongitude);
        }
    }

    public final void showErrorDialog(String message, String description,  int requestCode) {
        // This fragment is passed as the dialog's listener, so confirm and deny come back to
        // onConfirmed and onDenied.
        ConfirmDialogFragment.newInstance(this, requestCode, message, description).showDialog(getFragmentManager());
    }

    public static Boolean isLocationEnabled(Context context) {
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns false only when both the GPS and network providers are disabled; either one
        // alone counts as enabled.
        if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 位置情報のパーミッション設定後処理
        switch (requestCode) {
            case LOCATION_PERMISSION: {
                // Both permissions must come back in this exact order and both be granted. A
                // denial does nothing here, since the first permission check has already loaded
                // the map at the default coordinates.
                if (permissions.length == 2 &&
                        permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        permissions[1].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION) &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    checkLocationPermission();
                }
            }
            break;
        }
    }

    @Override
    public void onDenied(int i) {
        // Loads the map and shops at the current coordinates only when the dialog's request code
        // equals REQUEST_LOCATION_PERMISSION.
        if (i == REQUEST_LOCATION_PERMISSION) {
            loadMapFragment();
            loadNearbyShops(currentLatitude, currentLongitude);
        }
    }

    public final void updateAccessibilityLayout() {
        Context context = getContext();
        boolean enabled = false;
        // Looks for a spoken-feedback service whose settings activity name matches the screen
        // reader's. Any exception here leaves the flag false.
        try {
            AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> services = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
            for (AccessibilityServiceInfo service : services) {
                final String id = service.getSettingsActivityName();
                if (!TextUtils.isEmpty(id) && id.equals("com.android.talkback.TalkBackPreferencesActivity")) {
                    enabled = true;
                    break;
                }
            }
        } catch (Exception e) {
            w.W();
            e.getLocalizedMessage();
        }
        w.W();
        talkBackEnabled = enabled;

        ViewGroup.LayoutParams layoutParams;
        if (talkBackEnabled) {
            // TalkBack有効時はリストのネストスクロールを無効にし、コンテナの高さを状態に合わせる
            shopRecycler.setNestedScrollingEnabled(false);

            // Sizes the container only while the list is showing: the current peek for MIN, the
            // maximum peek for MAX, otherwise full height.
            if (shopRecycler != null && shopRecycler.getVisibility() == View.VISIBLE) {
                layoutParams = bottomSheetContainer.getLayoutParams();
                if (ShopStatus.MIN.getStatus().equals(sheetStatus)) {
                    layoutParams.height = currentPeekHeight;
                } else if (ShopStatus.MAX.getStatus().equals(sheetStatus)) {
                    layoutParams.height = peekHeightMax;
                } else {
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                bottomSheetContainer.setLayoutParams(layoutParams);
            }
            // Returns early because the container's params are already applied above.
            return;
        } else {
            // TalkBack無効時はピークの高さとネストスクロールを元に戻す
            if (ShopStatus.MIN.getStatus().equals(sheetStatus)) {
                // Restores the behavior's peek for MIN or MAX status; any other status keeps the
                // current peek.
                bottomSheetBehavior.setPeekHeight(currentPeekHeight);
            } else if (ShopStatus.MAX.getStatus().equals(sheetStatus)) {
                bottomSheetBehavior.setPeekHeight(peekHeightMax);
            }

            shopRecycler.setNestedScrollingEnabled(true);
            layoutParams = bottomSheetContainer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // With the screen reader off, the container always goes back to filling its parent.
        bottomSheetContainer.setLayoutParams(layoutParams);
    }
}
