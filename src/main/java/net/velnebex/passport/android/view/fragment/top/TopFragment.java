/*
 * Decides which bottom tab the app opens on at launch and hands off any deep-link extras left on
 * the activity intent. onCreate builds the nearby-shop request and the location finder.
 * onViewCreated then routes by shouldOpenMembershipCard, then by a scheme extra, then by a
 * "target" transition ID, and otherwise asks for fine location (request code 101) or starts the
 * finder. A found location starts a nearby-shop search. A missing location, a denied permission or
 * onDenied(100) fall to navigateToDefaultTab, which opens the membership card tab when shops were
 * found and the my-shop tab otherwise, then processes scheme extras and stops both lookups.
 */
package net.velnebex.passport.android.view.fragment.top;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import b.y.w;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.api.ApiCallback;
import app.api.FavoriteStoreRequest;
import app.api.NearbyShopRequest;
import app.ui.dialog.DenyListener;
import app.location.LocationResultCallback;
import app.location.LocationFinder;
import app.loyalty.model.DistType;
import app.base.BaseFragment;
import app.core.common.lib.ui.fragment.top.NearbyShopListener;
import net.velnebex.passport.android.util.AnalyticsKeys;

import java.util.HashMap;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Top Fragment
 */
public class TopFragment extends BaseFragment implements LocationResultCallback, DenyListener{

    /**
     * Set in onCreateView, before onViewCreated and navigateToDefaultTab look up the NavController
     * from it.
     */
    public View rootView;

    /**
     * Taken from the activity layout, not from rootView; each route checks the matching menu item
     * by its MainActivity.Tab index, so the bar agrees with the screen opened.
     */
    public BottomNavigationView bottomNavigationView;
    /**
     * Nearby-shop search started by onLocationResult; a non-null, non-empty shop list from it
     * makes navigateToDefaultTab open the membership card tab.
     */
    public NearbyShopRequest nearbyShopRequest;
    /**
     * Registered with this fragment as its LocationResultCallback; started after the permission
     * check and stopped in navigateToDefaultTab.
     */
    public LocationFinder locationFinder;
    /**
     * Resolved from the activity's nav_host_fragment; used by the scheme-extra routes, which
     * navigate straight to my_shop_fragment by destination ID rather than through a top_fragment
     * action.
     */
    public NavController navController;

    /**
     * Part of the "target" extra before the first hyphen, e.g. "5-abc" gives "5"; only "1", "6"
     * and "5" pick a route.
     */
    public String transitionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the nearby-shop request and location finder must exist before
        // onViewCreated or a location callback uses them. The cast needs the host to be
        // MainActivity; the progress shown here is hidden again in onScreenShown.
        nearbyShopRequest = new NearbyShopRequest(getContext());
        //位置情報許可ハンドラの初期化
        locationFinder = new LocationFinder(getContext(), this);
        //ロード開始
        ((MainActivity)getActivity()).showProgress(true);
    }

    /**
     * Inflates without attaching to the container (false), because the fragment framework adds the
     * returned view itself.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // layoutファイルの inflate
        rootView =  inflater.inflate(R.layout.fragment_top, container, false);

        //今の画面でのbottomNavigationViewにアクセス可能にするための処理
        bottomNavigationView = getActivity().findViewById(R.id.bottom_navigation);

        return rootView;
    }

    /**
     * Routes in priority order: shouldOpenMembershipCard, then the scheme extra, then a recognised
     * target ID. Only when none of these ends the method does the location permission check run.
     * Example: target "6-xyz" checks the membership card item, navigates there and returns, so no
     * location is requested.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //NavControllerの取得
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        // When this holds, navigateToDefaultTab only opens the membership card tab and skips
        // scheme handling and lookup cleanup.
        if (shouldOpenMembershipCard()) {
            navigateToDefaultTab();
        } else if (getActivity().getIntent().hasExtra("scheme_from_muji")) {
            navController.navigate(R.id.my_shop_fragment, null, new NavOptions.Builder().build());
            bottomNavigationView.getMenu().getItem(MainActivity.Tab.MY_SHOP.getIndex()).setChecked(true);
            // selectedTab is static, so the choice stays visible to MainActivity after this
            // fragment is gone.
            MainActivity.selectedTab = MainActivity.Tab.MY_SHOP;
        } else {
            //遷移IDの先頭部分で遷移先を振り分ける
            if (getActivity().getIntent().hasExtra("target")) {
                String target = getActivity().getIntent().getStringExtra("target");
                w.debugLog("[TopFragment]No version up request. Transition ID:" + target);
                // split("-") on a value without a hyphen returns the whole string as element 0, so
                // a bare "5" also routes.
                String targetParts[] = target.split("-");
                transitionId = targetParts[0];
                try {
                    // Both "1" and "6" open the membership card, and the full target string is
                    // passed on, not just the prefix.
                    if ("1".equals(transitionId) || "6".equals(transitionId)) {
                        w.debugLog("[TopFragment]Go next Membership. Transition ID:" + target);
                        bottomNavigationView.getMenu().getItem(MainActivity.Tab.MEMBERSHIP_CARD.getIndex()).setChecked(true);
                        Navigation.findNavController(rootView).navigate(w.toMembershipCard(target, AnalyticsKeys.Other.getType()));
                        MainActivity.selectedTab = MainActivity.Tab.MEMBERSHIP_CARD;
                        // Returning here skips the location request below.
                        return;

                    } else if ("5".equals(transitionId)) {
                        w.debugLog("[TopFragment]Go next fromAcme. Transition ID:" + target);
                        bottomNavigationView.getMenu().getItem(MainActivity.Tab.MY_SHOP.getIndex()).setChecked(true);
                        // Transition ID "5" opens the my-shop tab through the top_fragment action,
                        // with the full target and the Other transition type as arguments.
                        NavController controller = Navigation.findNavController(rootView);
                        int type = AnalyticsKeys.Other.getType();
                        // The map always holds both keys, so both containsKey checks pass; the
                        // Integer cast works because the int type was boxed on put.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("target", target);
                        map.put("transitionType", type);
                        Bundle args = new Bundle();
                        if (map.containsKey("target")) {
                            args.putString("target", (String) map.get("target"));
                        }
                        if (map.containsKey("transitionType")) {
                            args.putInt("transitionType", (Integer) map.get("transitionType"));
                        }
                        controller.navigate(R.id.action_top_fragment_to_my_shop_fragment, args, null);
                        MainActivity.selectedTab = MainActivity.Tab.MY_SHOP;
                        return;
                    }
                }catch(IllegalArgumentException ex) {
                    w.W();
                    ex.getLocalizedMessage();
                    return;
                }

            }

            // Request code 101 is the one onRequestPermissionsResult checks; without the
            // permission, the finder is started from there once the user grants it.
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                //位置情報許可されていないので許可のダイアログを開く
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        101);

            } else {
                // With the permission already held, the finder starts at once.
                w.debugLog("[TopFragment]Get location.");
                //位置情報許可されている場合、現在地取得処理を実行する
                locationFinder.start();
            }
        }
    }

    /**
     * Static entry point with the same effect as calling navigateToDefaultTab on the given
     * instance.
     */
    public static void openDefaultTab(TopFragment fragment) {
        fragment.navigateToDefaultTab();
    }

    /**
     * Only the branch where shouldOpenMembershipCard is false goes on to handle scheme extras and
     * stop the finder and the shop request. The forced membership-card branch does not stop them.
     */
    public final void navigateToDefaultTab() {
        if (shouldOpenMembershipCard()) {
            w.W();
            bottomNavigationView.getMenu().getItem(MainActivity.Tab.MEMBERSHIP_CARD.getIndex()).setChecked(true);
            Navigation.findNavController(rootView).navigate(w.toMembershipCard(null, AnalyticsKeys.Other.getType()));
            MainActivity.selectedTab = MainActivity.Tab.MEMBERSHIP_CARD;
        } else {
            //カレント店舗があれば会員証画面を開く
            if ((nearbyShopRequest.getShops() != null) && (nearbyShopRequest.getShops().size() != 0)) {
                w.W();
                bottomNavigationView.getMenu().getItem(MainActivity.Tab.MEMBERSHIP_CARD.getIndex()).setChecked(true);
                w.debugLog("[TopFragment]Go next Membership.");
                Navigation.findNavController(rootView).navigate(w.toMembershipCard(null, AnalyticsKeys.Other.getType()));
                MainActivity.selectedTab = MainActivity.Tab.MEMBERSHIP_CARD;
            } else {
                //カレント店舗がない場合、マイストア画面を開く
                w.W();
                bottomNavigationView.getMenu().getItem(MainActivity.Tab.MY_SHOP.getIndex()).setChecked(true);
                w.debugLog("[TopFragment]Go next fromAcme.");
                NavController controller = Navigation.findNavController(rootView);
                int type = AnalyticsKeys.Other.getType();
                HashMap<String, Object> map = new HashMap<>();
                // target is null here, so args carries a null target string alongside the Other
                // transition type.
                map.put("target", null);
                map.put("transitionType", type);
                Bundle args = new Bundle();
                if (map.containsKey("target")) {
                    args.putString("target", (String) map.get("target"));
                }
                if (map.containsKey("transitionType")) {
                    args.putInt("transitionType", (Integer) map.get("transitionType"));
                }
                controller.navigate(R.id.action_top_fragment_to_my_shop_fragment, args, null);
                MainActivity.selectedTab = MainActivity.Tab.MY_SHOP;
            }
            //その他の遷移画面のリクエスト処理
            handleSchemeIntent();
            if (locationFinder != null) {
                locationFinder.stop();
            }
            if (nearbyShopRequest != null) {
                nearbyShopRequest.cancel();
            }
        }
    }

    /**
     * 位置情報の取得結果を取得している店舗一覧に渡す
     */
    @Override
    public void onLocationResult(Location location) {
        // A non-null location starts a nearby-shop search centred on it with the PASSPORT distance
        // type, and routing waits for that search. Null covers both no fix and a denied
        // permission, and opens the default tab at once.
        if (location != null) {
            //許可済みのとき
            w.debugLog("[TopFragment]Exist GPS.");
            nearbyShopRequest.setSearchCondition(location.getLatitude(), location.getLongitude(), DistType.PASSPORT.getDistType(), "0");
            // The callback is assigned before execute(), so the response has a listener to reach.
            nearbyShopRequest.callback = new NearbyShopListener(this);
            nearbyShopRequest.execute();

        } else {
            //位置情報なし
            w.debugLog("[TopFragment]No GPS.");
            navigateToDefaultTab();
        }
    }

    @Override
    public void onScreenShown() {
        initToolbar();
        finishLoading();
    }

    /**
     * インテントのスキーム指定を処理する
     */
    public final void handleSchemeIntent() {
        // 0: 指定なし, 1: 店舗コード, 2: JANコード, 4: scheme_from_muji
        int schemeType = 0;
        // Stays empty when no scheme extra is set; together with schemeType 0, that ends the
        // method at the early return.
        String scheme = "";
        //店舗コードのスキーム
        if (!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("scheme_shop_code"))) {
            schemeType = 1;
            scheme = getActivity().getIntent().getStringExtra("scheme_shop_code");
            //countryCodeは取得するが使用しない
            getActivity().getIntent().getStringExtra("countryCode");
            getActivity().getIntent().removeExtra("scheme_shop_code");
            getActivity().getIntent().removeExtra("countryCode");
        }
        //JANコードのスキーム
        else if (!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("scheme_jan_code"))) {
            schemeType = 2;
            scheme = getActivity().getIntent().getStringExtra("scheme_jan_code");
            getActivity().getIntent().removeExtra("scheme_jan_code");
        }
        else if (!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("scheme_from_muji"))) {
            schemeType = 4;
            scheme = getActivity().getIntent().getStringExtra("scheme_from_muji");
            getActivity().getIntent().removeExtra("scheme_from_muji");
        }

        // Only types 1 to 3 touch guest mode. Each branch above requires a non-empty extra, so
        // isGuestMode comes out false for types 1 and 2, and every registered listener is told so.
        // Type 4 leaves guest mode as it was.
        if ((1 <= schemeType) && (schemeType <= 3)) {
            final boolean isGuestMode = TextUtils.isEmpty(scheme);
            MujiApplication.guestMode = isGuestMode;
            //全員に適用する
            for (MujiApplication.GuestModeListener listener : MujiApplication.guestModeListeners) {
                listener.onGuestModeChanged(isGuestMode);
            }
        }
        w.W();

        // && binds tighter than ||, so this reads as (type 1 to 3 with an empty scheme) or type 0.
        // Example: type 4 passes, type 0 returns.
        if (((1 <= schemeType) && (schemeType <= 3)) && TextUtils.isEmpty(scheme) ||
                schemeType == 0) {
            return;
        }

        //処理振り分け
        if ((schemeType == 1)) {
            //店舗コードのURLスキーム処理
            //店舗をフォローする処理を入れる
            final FavoriteStoreRequest request = new FavoriteStoreRequest(getContext());
            // Copied into a final local because scheme is reassigned and so cannot be captured by
            // the anonymous callback.
            final String shopCode = scheme;
            // The reply comes after this fragment has made way for the first tab.
            final Context context = getActivity();

            // follow returns before the reply. Every outcome opens the shop scheme web view for
            // the same shop code; only success also stores the shop as a favourite.
            request.follow(scheme, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject obj) {
                    // Only the shop code is set on the saved FavoriteStore.
                    FavoriteStore favoriteStore = new FavoriteStore();
                    favoriteStore.shopCode = shopCode;
                    request.saveFavoriteStore(favoriteStore);
                    openWebView(context, null, shopCode);
                }

                /**
                 * フォロー失敗時はエラーメッセージ付きで開く
                 */
                @Override
                public void onError(int responseCode) {
                    String message;
                    // Response code 301 gets its own message (following_store_error); any other
                    // code gets follow_error.
                    if (responseCode == 301) {
                        message = context.getString(R.string.following_store_error);
                    } else {
                        message = context.getString(R.string.follow_error);
                    }
                    openWebView(context, message, shopCode);
                }

                @Override
                public void onFailure(String code) {

                    // The failure code string is not read; the generic follow_error message is
                    // used.
                    openWebView(context, context.getString(R.string.follow_error), shopCode);
                }
            });
        } else if (schemeType == 2) {
            //JANコードURLスキーム処理
            startActivity(WebViewActivity.createJanCodeIntent(getContext(), scheme, null, null));
        } else if (schemeType == 4) {
            // Type 4 navigates to my_shop_fragment by destination ID and checks the my-shop item,
            // but does not update MainActivity.selectedTab.
            navController.navigate(R.id.my_shop_fragment, null, new NavOptions.Builder().build());
            bottomNavigationView.getMenu().getItem(MainActivity.Tab.MY_SHOP.getIndex()).setChecked(true);
        }
    }

    /**
     * Takes the context as a parameter so the follow callbacks can open the screen without the
     * fragment. The message is null on success and an error text otherwise.
     */
    public static void openWebView(Context context, String message, String shopCode) {
        context.startActivity(
                WebViewActivity.createShopSchemeIntent(
                        context, shopCode, true, message)
        );
    }

    /**
     * 許可ダイアログの答えを処理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 101, issued from onViewCreated, is handled.
        if (requestCode == 101) {
            //位置情報の許可を確認
            int index = 0;
            // permissions and grantResults are parallel arrays, so index reads grantResults in
            // step with the loop.
            for (String permission : permissions) {
                int result = grantResults[index];

                switch (permission) {
                    //位置情報
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        // Either answer stores locationPermission as the outcome and
                        // isFirstLocationConfirm as false. commit() writes synchronously, before
                        // the location step that follows.
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            //許可された
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor e = pref.edit();
                            e.putBoolean("locationPermission", true);
                            e.commit();

                            pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            e = pref.edit();
                            e.putBoolean("isFirstLocationConfirm", false);
                            e.commit();
                            // Granted: the finder starts now that the permission is held.
                            locationFinder.start();
                        } else {
                            //許可されなかった
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor e = pref.edit();
                            e.putBoolean("locationPermission", false);
                            e.commit();

                            pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            e = pref.edit();
                            e.putBoolean("isFirstLocationConfirm", false);
                            e.commit();

                            // Denied: treated as a missing location, so navigateToDefaultTab
                            // decides the tab.
                            onLocationResult(null);
                        }
                        break;
                    default:
                        break;
                }

                index++;
            }
        }
    }

    @Override
    public void onDenied(int requestCode) {
        // Only request code 100 is acted on; it routes as if no location were found.
        if (requestCode == 100) {
            onLocationResult(null);
        }
    }

}
