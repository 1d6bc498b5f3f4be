/*
 * Runs the main screen of the app: a side drawer and a five-tab bottom bar over a Navigation host.
 * navItemListener, onNewIntent, onActivityResult and showMembershipCardTab all switch pages, and
 * each keeps the static selectedTab and the checked menu item in step. onCreate picks the start
 * tab from saved state and the launch extras, wires the bars and listeners, and starts a
 * background chain of callbacks: account info, then the notice list into gifts, then push settings
 * from preferences or the server, then a Pinpoint endpoint profile built from those fields.
 * onResume does first-run and version-change bookkeeping in the default SharedPreferences and
 * reloads the data behind the menu badge. onStart shows a forced-update dialog or loads the
 * general list, whose callback may open a maintenance or agreement screen, and child activities
 * report back through result codes matched against the constants and the enums at the end.
 */
package net.velnebex.passport.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.adobe.marketing.mobile.MobileCore;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.regions.Regions;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.api.AccountApi;
import app.api.ApiCallback;
import app.api.ApiRequest;
import app.member.core.lib.api.CouponListPresenter;
import app.api.FavoriteStoreRequest;
import app.api.GeneralListLoader;
import app.api.push.PushSettingsClient;
import app.image.FileCacheUtil;
import net.velnebex.passport.android.common.MujiApplication;
import app.ui.dialog.VersionUpDialogFragment;
import app.loyalty.model.Account;
import app.loyalty.model.Gift;
import app.loyalty.model.push.PushSettings;
import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.model.GeneralList;
import app.client.android.core.BaseActivity;
import app.client.android.core.fcm.AwsClientCallback;
import app.core.common.lib.ui.page.BackHandlingPage;
import net.velnebex.passport.android.service.PassportMainService;
import app.data.AppDataCleaner;
import app.base.SideMenuFragment;
import app.coupon.view.RestoreOptionsFragment;
import net.velnebex.passport.android.util.AnalyticsKeys;
import app.common.AppEnvironment;
import app.analytics.pinpoint.OptOutProvider;
import app.analytics.pinpoint.PinpointProfileBuilder;
import app.url.UrlBuilder;
import net.velnebex.passport.android.view.activity.MaintenanceActivity;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.membershipcard.MembershipCardFragment;
import net.velnebex.passport.android.view.viewutil.VoiceUIView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Implements VersionUpListener so VersionUpDialogFragment can report the user's choice back to
 * this activity; both callbacks are empty here.
 */
public class MainActivity extends BaseActivity
                          implements VersionUpDialogFragment.VersionUpListener {

    /**
     * Request code passed by showLogin; onActivityResult branches on resultCode only, so this
     * value is not read back in this class.
     */
    public static int REQUEST_CODE_LOGIN = 110;
    /**
     * Compared against resultCode in onActivityResult; when it arrives, the membership card page
     * is redrawn, but only if it is the page being shown.
     */
    public static int RESULT_MEMBERSHIP_REFRESH = 210;
    public static int REQUEST_CODE_AGREEMENT = 310;
    /**
     * Compared against resultCode in onActivityResult; it clears the stored push settings,
     * restarts the account chain and shows the card tab.
     */
    public static int RESULT_RESTORED = 410;

    /**
     * Looked up in onCreate; onBackPressed looks the drawer up again by id instead of using this
     * field.
     */
    public DrawerLayout drawerLayout;
    public BottomNavigationView bottomNavigation;
    /**
     * Hidden unless the voice UI preference is on and the Shopping tab is current; see onCreate
     * and updateVoiceUi.
     */
    public VoiceUIView voiceButton;

    /**
     * Index of the tab last picked, saved under "currentTab" by onSaveInstanceState and restored
     * in onCreate; values follow Tab.getIndex (0 to 4).
     */
    public int tabIndex;
    /**
     * Set by onNewIntent: 1 for a shop code, 2 for a JAN code, 4 for the external launch extra.
     * The fields keep their values between calls and change only when a matching extra arrives.
     */
    public int schemeType;
    /**
     * The shop or JAN code taken from the last matching intent; openWebView also reads it after a
     * follow request finishes.
     */
    public String schemeValue;
    /**
     * Country that came with a shop code; only "tw", in any letter case, leads to a follow
     * request.
     */
    public String countryCode;

    // 表示中のタブを保持
    public static Tab selectedTab;
    /**
     * generalListCallback sets this back to false on every outcome: error, success, JSON error and
     * failure.
     */
    public boolean requesting;

    /**
     * Taken from the nav_host_fragment in onCreate after setContentView; every tab switch in this
     * class goes through it.
     */
    public NavController navController;

    /**
     * Loaded on every onResume; its items make the menu icon show a badge in updateActionBarIcon,
     * and each outcome resets the session and redraws that icon.
     */
    public CouponListPresenter messageLoader;
    /**
     * Second step of the startup chain; accountCallback starts it and loadCallback receives the
     * result.
     */
    public CouponListPresenter noticeLoader;
    public List<Gift> gifts;
    /**
     * Loaded on every onResume; updateActionBarIcon reads its cached member for the unread counts.
     */
    public AccountApi appInfoStore;
    /**
     * Loaded on a background thread in onCreate and again after RESULT_RESTORED; accountCallback
     * handles the result and falls back to getCachedMember on error.
     */
    public AccountApi remoteStore;
    /**
     * Filled by accountCallback from the response or the cache, and passed to
     * PinpointProfileBuilder in sendPinpointUpdate.
     */
    public Account account;
    /**
     * Created in onCreate when null; sendPinpointUpdate checks it before building a profile, and
     * onDestroy stops its session.
     */
    public PinpointManager pinpointManager;
    /**
     * Created by loadPushSettings only when a server fetch is needed; pushCallback.onSuccess then
     * uses it to save the fetched settings.
     */
    public PushSettingsClient pushSettingsClient;
    /**
     * Created in onStart when no activity is active and no update is forced; generalListCallback
     * reads its list and its agreement check.
     */
    public GeneralListLoader generalListManager;

    /**
     * Starts empty; setAllFlags only rewrites keys that are already present, so keys get in only
     * through setFlag.
     */
    public Map<String, Boolean> flagMap = new HashMap<>();
    /** The page the favourites screen showed last (0 events, 1 articles). */
    public int favoritePosition;
    
    /**
     * Tapping the balloon opens the notification page URL built in onCreate; its close button
     * hides it through closeBalloonListener.
     */
    public ConstraintLayout importantNewsBalloon;
    public Account lastInfo;
    /**
     * Set to true when the user closes the important-news balloon.
     */
    public boolean balloonClosed;
    public int state;

    /**
     * Hides the balloon with GONE, so it stops taking layout space, and records that the user
     * closed it.
     */
    public View.OnClickListener closeBalloonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            importantNewsBalloon.setVisibility(View.GONE);
            balloonClosed = true;
        }
    };

    /**
     * Kept as strings and tested against "0" in sendPinpointUpdate, so they must be non-null
     * before that call; every path in the chain assigns both first.
     */
    public String remindPushValue;
    public String campaignPushValue;
    /**
     * Last settings fetched from the server by pushCallback; stays null when the values come from
     * preferences.
     */
    public PushSettings pushSettings;

    // 下部ナビゲーションクリックリスナ
    public BottomNavigationView.OnNavigationItemSelectedListener navItemListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        // Each of the five branches follows the same steps: record tabIndex, block clicks on the
        // bar for 100 ms, navigate with no arguments or options, then set selectedTab. Returning
        // true shows the item as selected; an unknown id returns false and the selection stays as
        // it was.
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // マイショップ画面表示の場合
            if (item.getItemId() == R.id.navigation_my_shop) {
                b.y.w.W();
                // tabIndex is set before navigating so that onSaveInstanceState stores the tab
                // even if navigation is still in progress.
                tabIndex = Tab.MY_SHOP.getIndex();

                // 2重クリック対策
                bottomNavigation.setClickable(false);

                // 一瞬ボタンクリックできないように
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomNavigation.setClickable(true);
                    }

                }, 100L);

                // Uses a global action id, so it works from whichever tab page is current.
                navController.navigate(R.id.nav_action_my_shop, null, null);
                // selectedTab is static, so the value is shared with any later instance in the
                // same process and read by onActivityResult and showMembershipCardTab.
                selectedTab = Tab.MY_SHOP;

                return true;

            // 商品・買い物画面表示の場合
            } else if (item.getItemId() == R.id.navigation_shopping) {
                b.y.w.W();
                tabIndex = Tab.SHOPPING.getIndex();

                // 2重クリック対策
                bottomNavigation.setClickable(false);

                // 一瞬ボタンクリックできないように
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomNavigation.setClickable(true);
                    }

                }, 100L);
                // 買い物ページへ遷移
                navController.navigate(R.id.nav_action_shopping, null, null);
                selectedTab = Tab.SHOPPING;

                return true;
            } else if (item.getItemId() == R.id.navigation_search) {
                b.y.w.W();
                tabIndex = Tab.SEARCH.getIndex();

                // 2重クリック対策
                bottomNavigation.setClickable(false);

                // 一瞬ボタンクリックできないように
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomNavigation.setClickable(true);
                    }

                }, 100L);
                // スクリーン遷移
                navController.navigate(R.id.nav_action_search, null, null);
                selectedTab = Tab.SEARCH;

                return true;

            // 会員カード画面表示の場合
            } else if (item.getItemId() == R.id.navigation_membership_card_fragment) {
                b.y.w.W();
                tabIndex = Tab.MEMBERSHIP_CARD.getIndex();

                // 2重クリック対策
                bottomNavigation.setClickable(false);

                // 一瞬ボタンクリックできないように
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomNavigation.setClickable(true);
                    }

                }, 100L);

                // スクリーン遷移
                navController.navigate(R.id.nav_action_membership_card_fragment, null, null);
                selectedTab = Tab.MEMBERSHIP_CARD;

                return true;

            // お気に入り画面表示の場合
            } else if (item.getItemId() == R.id.navigation_favorite) {
                b.y.w.W();
                tabIndex = Tab.FAVORITE.getIndex();
                // ボタンの2重クリック禁止にする
                bottomNavigation.setClickable(false);

                // 一瞬ボタンクリックできないように
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomNavigation.setClickable(true);
                    }
                }, 100L);

                navController.navigate(R.id.nav_action_favorite, null, null);
                selectedTab = Tab.FAVORITE;

                return true;
            }
            // Ids outside the five tabs fall through here, and the bar keeps its current item.
            return false;
        }
    };

    // 起動処理
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts PassportMainService for the life of this activity; onDestroy stops it again.
        startService(new Intent(this.getApplication(),PassportMainService.class));


        // 現在のタブ取得
        if (savedInstanceState != null) {
            // On recreation both the index and the tab come back from the bundle written by
            // onSaveInstanceState.
            tabIndex = savedInstanceState.getInt("currentTab");
            // The static shown tab is gone when the process was restarted.
            selectedTab = (Tab) savedInstanceState.getSerializable("selectedTab");
        } else {
            // A fresh start defaults to the Favorite tab (index 3); the launch extras below can
            // still change it.
            tabIndex = Tab.FAVORITE.getIndex();
        }

        // レイアウト設定と装飾
        setContentView(R.layout.activity_main);

        // 下部ナビ設定
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer listener gets this activity, so it can reach the fields above.
        DrawerListener drawerListener = new DrawerListener(this);
        drawerLayout.addDrawerListener(drawerListener);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        // Selection is handled by navItemListener rather than by NavigationUI, so the tab fields
        // are updated by hand there.
        bottomNavigation.setOnNavigationItemSelectedListener(navItemListener);

        // Ties navController to the bottom bar view, so Navigation.findNavController can find it
        // from that view.
        Navigation.setViewNavController(bottomNavigation, navController);

        // Carries the launch "target" extra to the side menu; it stays empty when there is none or
        // an update is forced.
        Bundle leftBundle = new Bundle();
        // A forced update pins the Favorite tab and ignores every launch extra.
        if (((MujiApplication) this.getApplication()).forceUpdate) {
            tabIndex = Tab.FAVORITE.getIndex();
        } else {
            if (getIntent().hasExtra("target")) {
                String target = getIntent().getStringExtra("target");
                b.y.w.debugLog("[MainActivity]MainActivity. Transition ID:" + target);
                leftBundle.putString("target", target);

                // Only the text before the first '-' selects the tab: "4-1" gives "4", so
                // Shopping; "5-3" gives MY_SHOP; a target with no dash, such as "2", is used
                // whole. "2-2" is turned into "6" below, so it opens Favorite rather than Search.
                // An unmatched prefix such as "3" leaves tabIndex as it was restored or defaulted.
                String targetPrefix = target.split("-")[0];

                if (target.equals("2-2")) {
                    targetPrefix = "6";
                }
                // Prefix "1" also maps to Favorite, the same tab as "6".
                if (!"1".equals(targetPrefix)) {
                    if ("2".equals(targetPrefix)) {
                        tabIndex = Tab.SEARCH.getIndex();
                    } else if ("4".equals(targetPrefix)) {
                        tabIndex = Tab.SHOPPING.getIndex();
                    } else if ("5".equals(targetPrefix)) {
                        tabIndex = Tab.MY_SHOP.getIndex();
                    } else if ("6".equals(targetPrefix)) {
                        tabIndex = Tab.FAVORITE.getIndex();
                    }
                } else {
                    tabIndex = Tab.FAVORITE.getIndex();
                }
            } else {
                // Without a target extra, FIRST_BOTTOM_NAVIGATION overrides even a restored tab. When
                // it is absent it reads as 0, the MY_SHOP index.
                tabIndex = getIntent().getIntExtra("FIRST_BOTTOM_NAVIGATION", 0);
            }
        }

        // The side menu fragment gets the target bundle as its arguments.
        Fragment leftFragment = new SideMenuFragment();
        leftFragment.setArguments(leftBundle);

        // A recreated activity gets its side menu back from the saved state.
        if (savedInstanceState == null) {
            // Added only on a fresh start; adding again after recreation would stack a second menu
            // in the drawer.
            getSupportFragmentManager().beginTransaction().add(R.id.left_drawer, leftFragment).commit();
        }

        // selectedTab is static, so this is the tab an earlier instance left in this process (or
        // the saved state), or null in a fresh process. Null never equals SHOPPING.
        Tab currentTab = selectedTab;

        // タブ切り替え等で表示しなくなるコントロールは隠す
        voiceButton = findViewById(R.id.mic_fab);

        // Preference written outside this method; both reads default to false when the key is
        // missing.
        boolean isVoiceUi = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isVoiceUi", false);
        // 音声UIボタン状態更新
        if (isVoiceUi && Tab.SHOPPING.equals(currentTab)) {
            b.y.w.W();

            // The flag is consumed: it is cleared with a synchronous commit before the button is
            // attached, so the next onCreate hides the button unless the preference is set again.
            SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            settings.putBoolean("isVoiceUi", false);
            settings.commit();

            // Picks the page shown inside the nav host through the host's child fragment manager;
            // the cast throws if the container does not hold a NavHostFragment.
            Fragment fragment = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
            // The button is attached to the page shown inside the nav host.
            voiceButton.attachFragment(fragment);

        } else {
            voiceButton.setVisibility(View.GONE);
        }

        ImageButton actionLeft = findViewById(R.id.actionbar_left_button);
        actionLeft.setImageResource(R.drawable.selector_navi_btn_menu);
        // During a forced update the menu button uses NoticeMenuListener instead of
        // MenuClickListener; updateActionBarIcon later swaps only its image and description.
        actionLeft.setOnClickListener(((MujiApplication) getApplication()).forceUpdate ? new NoticeMenuListener(this) : new MenuClickListener(this));

        View backButton = findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new BackButtonListener(this));

        // 「閉じる」ボタンリスナ設定
        View actionClose = findViewById(R.id.actionbar_close_button);
        actionClose.setOnClickListener(new CloseButtonListener(this));

        messageLoader = new CouponListPresenter(this);
        // Every outcome does the same two steps: reset the session on the application class and
        // redraw the badge from whatever data is cached now.
        messageLoader.callback = new CouponListPresenter.Callback() {
            @Override
            public void onError(int code) {

                MujiApplication.resetSession();
                MainActivity.refreshActionBar(MainActivity.this);

            }

            @Override
            public void onFailure(String message) {

                MujiApplication.resetSession();
                MainActivity.refreshActionBar(MainActivity.this);

            }

            @Override
            public void onSuccess(List<Gift> items) {

                MujiApplication.resetSession();
                MainActivity.refreshActionBar(MainActivity.this);

            }
        };

        // Separate AccountApi from remoteStore; onResume loads it and the badge reads its cache.
        appInfoStore = new AccountApi(this);

        noticeLoader = new CouponListPresenter(this);
        // noticeLoader reports to loadCallback, the next step of the chain started by
        // load.
        noticeLoader.callback = loadCallback;

        // Both noticeLoader and remoteStore must exist before the thread below starts, because
        // accountCallback calls noticeLoader.
        remoteStore = new AccountApi(this);

        Drawable closeIcon = getDrawable(R.drawable.icon_close);
        // White tint with SRC_IN keeps the icon's shape and replaces its colour; the icon is used
        // on the balloon's close button.
        closeIcon.setTint(getColor(R.color.white));
        closeIcon.setTintMode(PorterDuff.Mode.SRC_IN);

        importantNewsBalloon = findViewById(R.id.important_news_balloon);

        // Joins the corporate domain and the notification path from string resources; the true
        // flag is passed on to UrlBuilder.
        String url = UrlBuilder.buildTrackedUrl(getApplicationContext().getString(R.string.url_corporate_domain), getApplicationContext().getString(R.string.web_url_notification), true);
        importantNewsBalloon.setOnClickListener(new ImportantNewsListener(this, url));

        AppCompatImageView closeBtn = importantNewsBalloon.findViewById(R.id.important_news_balloon_close_button);
        closeBtn.setImageDrawable(closeIcon);
        closeBtn.setOnClickListener(closeBalloonListener);

        // デバッグ時WebViewのデバッグを許可
        if (!"production".equals(AppEnvironment.PRODUCTION.getFlavor())) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // 各種設定取得
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The region name comes from a string resource; Regions.fromName throws if the
                // name is unknown.
                Regions regions = Regions.fromName(getString(R.string.pinpoint_regions));
                new CognitoCachingCredentialsProvider(getApplicationContext(), getApplicationContext().getString(R.string.pinpoint_pool_id), regions);


                // The result goes to accountCallback, which starts a chain: account info, then
                // noticeLoader, then loadCallback, then loadPushSettings, then the Pinpoint
                // profile update. Every step moves on after an error as well as after success.
                remoteStore.load(accountCallback, false);
            }
        }).start();

        // 既にPinpointManagerを生成済みの場合は初期化不要
        Context context = getApplicationContext();
        // The Pinpoint setup below, including the Firebase token request, runs only while no
        // manager exists on this instance.
        if (pinpointManager == null) {

            // AWS の初期化
            final AWSConfiguration awsConfig = new AWSConfiguration(context);
            // Initialises the shared AWSMobileClient with the configuration read from the app's
            // resources; AwsClientCallback receives the result.
            AWSMobileClient.getInstance().initialize(
                            context,
                            awsConfig,
                            new AwsClientCallback(this)
            );


            // PinpointManager の初期化
            final PinpointConfiguration config = new PinpointConfiguration(
                    context,
                    AWSMobileClient.getInstance(),
                    awsConfig);
            // The opt-out provider must be set on the configuration before the PinpointManager is
            // built from it.
            config.withAppLevelOptOutProvider(new OptOutProvider(getApplicationContext()));
            b.y.w.tracePinpointStart(getApplicationContext());
            // Assigned on the main thread, while the background chain may reach sendPinpointUpdate
            // earlier or later than this line.
            pinpointManager = new PinpointManager(config);
            b.y.w.tracePinpointEnd(getApplicationContext());


            // Firebaseのトークンを取得を非同期に
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new PushTokenListener(this));

        }
        // Pinpointのセッションを開始
        pinpointManager.getSessionClient().startSession();

    }

    // アプリ終了処理
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service started in onCreate.
        stopService(new Intent(this.getApplication(), PassportMainService.class));
        // Pinpointのセッションを終了
        pinpointManager.getSessionClient().stopSession();
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation is handed entirely to the NavController.
        return navController.navigateUp();
    }

    // 起動時スキーマを取得し、各遷移ページを設定
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The three extras are checked in order, so an intent that carries a shop code is never
        // read as a JAN code.
        if (intent != null) {
            if (intent.hasExtra("scheme_shop_code")) {
                schemeType = 1;
                schemeValue = intent.getStringExtra("scheme_shop_code");
                countryCode = intent.getStringExtra("countryCode");
                // The extras are removed from this Intent object once they are copied into the
                // fields.
                intent.removeExtra("scheme_shop_code");
                intent.removeExtra("countryCode");
            } else if (intent.hasExtra("scheme_jan_code")) {
                schemeType = 2;
                schemeValue = intent.getStringExtra("scheme_jan_code");
                intent.removeExtra("scheme_jan_code");
            } else if (intent.hasExtra("scheme_from_muji")) {
                // This case reads no value; schemeValue keeps whatever the last matching intent
                // left in it.
                schemeType = 4;
                intent.removeExtra("scheme_from_muji");
            }


            // Values are copied to locals before branching. Types 1 to 3 with an empty value do
            // nothing; type 4 runs whatever the value is; type 0, the default, passes the check
            // but matches no branch.
            int type = schemeType;
            String value = schemeValue;
            String country = countryCode;
            b.y.w.W();

            // 強制アップデート対応
            if (((MujiApplication) getApplication()).forceUpdate) {
                // During a forced update no scheme action runs; only the update dialog is shown.
                showVersionUpDialog();

            } else if (!(1 <= type && type <= 3 && TextUtils.isEmpty(value))) {
                // ショップ追従
                if (type == 1) {
                    // The country must be present and equal "tw" ignoring case, for example "TW";
                    // any other country opens the shop page with an error message instead.
                    if (!TextUtils.isEmpty(country) && "tw".equals(country.toLowerCase())) {

                        FavoriteStoreRequest followRequest = new FavoriteStoreRequest(getApplicationContext());
                        // ShopFollowListener receives the value and the request, so it can finish
                        // the flow once the follow call returns.
                        followRequest.follow(value, new ShopFollowListener(this, value, followRequest));
                    } else {
                        String errMessage = getString(R.string.following_not_own_country_store_error);

                        // Uses the schemeValue field, which holds the same value as the local copy
                        // at this point.
                        Intent webViewIntent = WebViewActivity.createShopSchemeIntent(getApplicationContext(), schemeValue, true, errMessage);
                        startActivity(webViewIntent);
                    }

                // JANコードの場合
                } else if (type == 2) {
                    // The two trailing arguments are passed as null.
                    Intent web = WebViewActivity.createJanCodeIntent(getApplicationContext(), value, null, null);
                    startActivity(web);


                // 他アプリからの参照の場合
                } else if (type == 4) {
                    // Navigates straight to the my-shop destination with default options instead
                    // of a tab action.
                    navController.navigate(R.id.my_shop_fragment, null, new NavOptions.Builder().build());

                    // The menu item and selectedTab are set by hand because this navigation does
                    // not pass through navItemListener. Tab indexes double as menu positions.
                    bottomNavigation.getMenu().getItem(Tab.MY_SHOP.getIndex()).setChecked(true);
                    selectedTab = Tab.MY_SHOP;
                }
            }
        }
    }

    // 一時停止処理
    @Override
    public void onPause() {
        // Pairs with MobileCore.lifecycleStart in onResume.
        MobileCore.lifecyclePause();

        // The voice dialog is dismissed and the reference dropped, so a later pause does not touch
        // a dialog that is already gone.
        if (voiceButton != null && voiceButton.dialog != null) {
            voiceButton.dialog.dismiss();
            voiceButton.dialog = null;
        }
        super.onPause();
    }

    // バックフロー処理
    @Override
    public void onBackPressed() {

        // 横向きの場合は何もしない
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, Back does nothing at all, not even closing the drawer.
            return;
        }

        // ドロワーを表示している場合はドロワーを閉じる
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // An open drawer takes the first Back press.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        // The cast throws ClassCastException if the fragment in nav_host_fragment is not a
        // NavHostFragment.
        Fragment fragment = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if(fragment instanceof BackHandlingPage){

            // BackHandlingPage may consume Back itself; only a false return lets the activity finish.
            if(((BackHandlingPage)fragment).handleBack()){
                return;
            }
        }

        // super.onBackPressed is not called, so Back never pops the nav host's back stack here; a
        // page that wants that must implement BackHandlingPage.
        b.y.w.W();
        finish();

    }

    // 復帰時処理
    @Override
    public void onResume() {
        super.onResume();

        // The application must be set on MobileCore before lifecycleStart is called.
        MobileCore.setApplication(getApplication());
        MobileCore.lifecycleStart(null);


        // Defaults to true, so a missing key counts as the first launch after install.
        boolean isFirst = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isFirst", true);

        int version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 1);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version is taken as 1.
            version = 1;
        }

        // インストール後初回起動時
        if (isFirst) {

            SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            settings.putBoolean("isFirst", false);
            settings.commit();

        } else {
            String serial = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lastVersionCode", "");
            if (serial == null || serial.equals("")) {
                serial = "";
            }

            // The stored version is parsed from a string, with an empty value counting as 1, so
            // any installed versionCode above 1 counts as an update. Example: stored "12" and
            // installed 13 gives 12 < 13, and the keys below are rewritten.
            int lastVersion = Integer.parseInt(serial.equals("") ? "1" : serial);

            // アプリのバージョンが上がっている場合（アプリ更新後初回起動時）
            if (lastVersion < version) {
                // Existing values are written back unchanged; a missing key is stored as "".
                String barcodeNo = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("barcodeNo", "");
                if (barcodeNo == null || barcodeNo.equals("")) {
                    barcodeNo = "";
                }

                String authKey = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("app_auth_key", "");
                if (authKey == null || authKey.equals("")) {
                    authKey = "";
                }

                SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                settings.putString("barcodeNo", barcodeNo);
                settings.commit();

                SharedPreferences.Editor authSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                authSettings.putString("app_auth_key", authKey);
                authSettings.commit();

            }
        }
        // Written after the comparison, so the next onResume compares against this run's version.
        AppDataCleaner.INSTANCE.putInt(getApplicationContext(), "lastVersionCode", version);
        // Draws the badge from cached data first; both loads below can then change it.
        updateActionBarIcon();


        // Its callback resets the session and redraws the badge on every outcome.
        messageLoader.load(true);

        // The result goes to AccountLoadListener with this activity.
        appInfoStore.load(new AccountLoadListener(this), true);
    }

    // 表示時処理
    @Override
    public void onStart() {
        // activeCount is read before super.onStart() is called; the reload runs only when it is
        // zero.
        boolean needsReload = ((MujiApplication)getApplication()).activeCount == 0;

        if (needsReload) {
            // フラグを一括設定
            setAllFlags(true);

            // During a forced update the general list is not loaded; the dialog is posted 500 ms
            // later, and showVersionUpDialog refuses to stack a second one.
            if (((MujiApplication) this.getApplication()).forceUpdate) {
                android.os.Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showVersionUpDialog();
                    }
                }, 500L);

            } else {
                // 共通情報を読み込む
                (generalListManager = new GeneralListLoader(getApplicationContext(), new GeneralListListener(this))).execute();
            }
        }

        super.onStart();
        try {
            // Asks Google Play services to update the security provider; any exception is caught
            // and startup goes on without it.
            ProviderInstaller.installIfNeeded(this);

        } catch (Exception e) {
            b.y.w.W();
            e.getLocalizedMessage();
        }
        // 画面を表示するたびにキャッシュクリアする
        FileCacheUtil.clearCache(this, FileCacheUtil.CacheFileType.IMAGE, false);
    }

    // 表示解除時処理
    @Override
    public void onStop() {


        // Nothing else is stopped here; the Pinpoint session and the service end in onDestroy.
        super.onStop();

    }

    // バージョンアップ表示
    public void showVersionUpDialog() {
        // The fixed tag lets a second call find the dialog that is already shown and skip creating
        // another.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment");
        if (fragment == null) {
            VersionUpDialogFragment dialog = new VersionUpDialogFragment();
            // Not cancelable, so Back and outside touches do not dismiss it; only its buttons do.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "VersionUpDialogFragment");
        }
    }

    /**
     * The choice is handled inside the dialog; this activity takes no action.
     */
    @Override
    public void onPlayStoreSelected() {
    }

    /**
     * The choice is handled inside the dialog; this activity takes no action.
     */
    @Override
    public void onLaterSelected() {
    }

    // 各結果取得処理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Branches on resultCode only; requestCode is passed to super unchanged.
        b.y.w.W();
        // A result of 0 does nothing here and reaches super at the end.
        if (resultCode == 0) {
            b.y.w.W();

        // 音声UI設定結果
        } else if(resultCode == SettingResult.SET.getResult()) {
            b.y.w.W();
            // Shows or hides the voice button for the current tab; this branch returns before
            // super.
            updateVoiceUi(selectedTab);
            return;

        } else if(resultCode == SettingResult.UN_SET.getResult()) {
            b.y.w.W();
            return;

        }else if (resultCode == ClickResult.CLICK.getResult()) {
            // ClickResult.CLICK (4): after 100 ms, leaves the current tab for Favorite through the
            // action that starts at that tab, then returns before super.
            b.y.w.W();
            b.y.w.W();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle dataBundle;
                    // Each case picks the action that starts from that tab. Example: SHOPPING
                    // (index 1) uses action_shopping_fragment_to_favorite_fragment with
                    // transitionType set to the MyPage type.
                    switch(selectedTab.getIndex()){
                        case 0:

                            // The map always holds "transitionType", so the containsKey test
                            // always passes and the value is unboxed into the bundle.
                            HashMap<String, Object> argMap = new HashMap();
                            // 受け渡す値を追加
                            argMap.put("transitionType", AnalyticsKeys.MyPage.getType());

                            // 引数を生成
                            dataBundle = new Bundle();
                            if (argMap.containsKey("transitionType")) dataBundle.putInt("transitionType", (int) argMap.get("transitionType"));
                            navController.navigate(R.id.action_my_shop_fragment_to_favorite_fragment, dataBundle, null);
                            break;
                        case 1:

                            HashMap<String, Object> argMap_1 = new HashMap();
                            // 受け渡す値を追加
                            argMap_1.put("transitionType", AnalyticsKeys.MyPage.getType());
                            // 引数を生成

                            dataBundle = new Bundle();
                            if (argMap_1.containsKey("transitionType")) dataBundle.putInt("transitionType", (int) argMap_1.get("transitionType"));

                            navController.navigate(R.id.action_shopping_fragment_to_favorite_fragment, dataBundle, null);
                            break;
                        case 2:

                            HashMap<String, Object> argMap_2 = new HashMap();
                            // 受け渡す値を追加
                            argMap_2.put("transitionType", AnalyticsKeys.MyPage.getType());
                            // 引数を生成

                            dataBundle = new Bundle();
                            if (argMap_2.containsKey("transitionType")) dataBundle.putInt("transitionType", (int) argMap_2.get("transitionType"));

                            navController.navigate(R.id.action_search_fragment_to_favorite_fragment, dataBundle, null);
                            break;
                        case 3:

                            HashMap<String, Object> argMap_3 = new HashMap();
                            // 受け渡す値を追加
                            argMap_3.put("transitionType", AnalyticsKeys.MyPage.getType());
                            // 引数を生成

                            dataBundle = new Bundle();
                            if (argMap_3.containsKey("transitionType")) dataBundle.putInt("transitionType", (int) argMap_3.get("transitionType"));

                            // Index 3 is already Favorite, so it goes through a
                            // Favorite-to-Favorite action.
                            navController.navigate(R.id.action_favorite_fragment_to_favorite_fragment, dataBundle, null);
                            break;
                        case 4:

                            HashMap<String, Object> argMap_4 = new HashMap();
                            // 受け渡す値を追加
                            argMap_4.put("transitionType", AnalyticsKeys.MyPage.getType());
                            // 引数を生成

                            dataBundle = new Bundle();
                            if (argMap_4.containsKey("transitionType")) dataBundle.putInt("transitionType", (int) argMap_4.get("transitionType"));

                            ((MembershipCardFragment) getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getPrimaryNavigationFragment()).setSurfaceViewCover(true);
                            navController.navigate(R.id.action_membership_card_fragment_to_favorite_fragment, dataBundle, null);
                            break;
                    }
                    // Tab and menu item are set after the switch, so they change even when the
                    // index matched no case.
                    selectedTab = Tab.FAVORITE;
                    bottomNavigation.getMenu().getItem(Tab.FAVORITE.getIndex()).setChecked(true);
                }
            }, 100L);
            return;
        }  else if (resultCode == RESULT_MEMBERSHIP_REFRESH) {
            b.y.w.W();
            // Navigationで表示中のFragmentを取得
            NavHostFragment fragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            // The page shown inside the nav host; only a MembershipCardFragment is refreshed.
            Fragment childFragment = fragment.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);

            if (childFragment instanceof MembershipCardFragment) {
                b.y.w.W();
                // メンバーシップカードを再描画
                ((MembershipCardFragment) childFragment).refreshCard();
            }
        } else if (resultCode == RESULT_RESTORED) {
            b.y.w.W();
            // 通知設定を削除
            SharedPreferences.Editor settingsRemindPush = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // Removing both push keys makes loadPushSettings treat them as empty and fetch the
            // settings from the server again in the chain started below.
            settingsRemindPush.remove("remindPush");
            settingsRemindPush.commit();

            SharedPreferences.Editor settingsCampainPush = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            settingsCampainPush.remove("campaignPush");
            settingsCampainPush.commit();

            // 各情報を再取得
            remoteStore.load(accountCallback, false);

            // Switches to the card tab after 100 ms, unless it is already shown.
            showMembershipCardTab();

        } else if (resultCode == AccountResult.SET.getResult()) {
            // AccountResult.SET (6) shows the card tab only; it does not reload data.
            b.y.w.W();

            // 会員カード表示
            showMembershipCardTab();

        } else if (resultCode == 903) {
            // 903 ends this activity and opens IntroductionActivity with CLEAR_TOP.
            b.y.w.W();
            // 初回起動に戻す
            finish();
            Intent imp = new Intent(MujiApplication.appContext, IntroductionActivity.class);
            imp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(imp);

        }

        // Reached by every branch without a return: 0, RESULT_MEMBERSHIP_REFRESH, RESULT_RESTORED,
        // AccountResult.SET, 903 and any unmatched code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getScreenName() {
        return "";
    }

    // 保存時処理
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as currentTab and selectedTab in onCreate.
        outState.putInt("currentTab", tabIndex);
        // Tab is an enum and so serializable; a null selectedTab is stored and restored as null.
        outState.putSerializable("selectedTab", selectedTab);
    }

    // 以下はコールバック
    public ApiCallback accountCallback = new ApiCallback() {

        // On error or failure the account falls back to the cached member, and every outcome moves
        // the chain on to the notice list.
        @Override
        public void onError(int code) {
            // キャッシュから取得する
            account = remoteStore.getCachedMember();
            noticeLoader.load(true);
        }

        @Override
        public void onSuccess(JSONObject content) {

            // The response is parsed into a new Account, replacing any earlier value.
            account = new Account(content);

            noticeLoader.load(true);

        }

        @Override
        public void onFailure(String message) {
            // キャッシュから取得する
            account = remoteStore.getCachedMember();
            noticeLoader.load(true);
        }
    };

    /**
     * Every outcome stores the gift list, or null, and then calls loadPushSettings, so the
     * Pinpoint update always follows this step.
     */
    public CouponListPresenter.Callback loadCallback = new CouponListPresenter.Callback() {
        @Override
        public void onError(int code) {
            b.y.w.W();
            // A failed load sets gifts to null rather than keeping the previous list.
            gifts = null;
            MainActivity.loadPushSettings(MainActivity.this);
        }

        @Override
        public void onFailure(String message) {
            b.y.w.W();
            gifts = null;
            MainActivity.loadPushSettings(MainActivity.this);
        }

        @Override
        public void onSuccess(List<Gift> items) {
            b.y.w.W();
            gifts = items;
            MainActivity.loadPushSettings(MainActivity.this);
        }
    };

    // プッシュ通知用情報取得
    public static void loadPushSettings(MainActivity activity){
        // Both preference values must be non-empty to skip the network. Example: remindPush "1"
        // with campaignPush "" triggers a fetch through pushCallback; "1" and "0" go straight to
        // sendPinpointUpdate.
        String tmpRemindPush;
        String tmpCampaignPush;

        tmpRemindPush = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .getString("remindPush", "");
        if( tmpRemindPush == null || tmpRemindPush.equals(""))tmpRemindPush = "";
        tmpCampaignPush = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .getString("campaignPush", "");
        if( tmpCampaignPush == null || tmpCampaignPush.equals(""))tmpCampaignPush = "";
        if(!tmpRemindPush.isEmpty() && !tmpCampaignPush.isEmpty()){
            // The preferences are read again into the fields that sendPinpointUpdate uses.
            activity.remindPushValue = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("remindPush", "");
            if(activity.remindPushValue == null || activity.remindPushValue.equals("")) activity.remindPushValue = "";
            activity.campaignPushValue = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("campaignPush", "");
            if(activity.campaignPushValue == null || activity.campaignPushValue.equals("")) activity.campaignPushValue = "";
            activity.sendPinpointUpdate();
        }else {
            // A new client is created for each fetch; pushCallback.onSuccess saves its result
            // through this same instance.
            activity.pushSettingsClient = new PushSettingsClient(activity.getApplicationContext());
            activity.pushSettingsClient.fetchPushSettings(activity.pushCallback);
        }
    }

    public final void sendPinpointUpdate(){
        // If the manager is not yet created, the profile update is skipped and is not retried.
        if(pinpointManager != null) {
            boolean bLangSettingFlg = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("LangSettingFlg", false);
            // A set LangSettingFlg is consumed here and skips exactly one profile update.
            if(bLangSettingFlg){
                SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                settings.putBoolean("LangSettingFlg", false);
                settings.commit();
            }else {
                // Builds the endpoint profile from account, gifts and two flags, each true only
                // when its value is exactly "0"; "1" or any other string gives false.
                new PinpointProfileBuilder().buildEndpointProfile(
                        getApplicationContext(),
                        pinpointManager,
                        account,
                        gifts,
                        remindPushValue.equals("0"),
                        campaignPushValue.equals("0"));
            }
        } else {
            getApplicationContext().getString(R.string.network_error);
            b.y.w.W();
        }
    }

    /**
     * Error and failure both set the two values to "0" so that sendPinpointUpdate has non-null
     * strings to compare.
     */
    public ApiCallback pushCallback = new ApiCallback() {
        @Override
        public void onError(int code) {
            b.y.w.W();
            remindPushValue = "0";
            campaignPushValue = "0";
            sendPinpointUpdate();
        }

        @Override
        public void onSuccess(JSONObject content) {
            b.y.w.W();
            // Parses the response and keeps it in pushSettings before saving it through the
            // client.
            PushSettings settings = new PushSettings(content);

            // プッシュ状態を保存
            pushSettings = settings;
            pushSettingsClient.savePushSettings(pushSettings);


            SharedPreferences.Editor settingsRemind = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // Storing both values lets the next loadPushSettings skip the network if both are
            // non-empty; an empty value from the server causes another fetch next time.
            settingsRemind.putString("remindPush", pushSettings.remindPush);
            settingsRemind.commit();

            SharedPreferences.Editor settingsCampain = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            settingsCampain.putString("campaignPush", pushSettings.campaignPush);
            settingsCampain.commit();

            remindPushValue = pushSettings.remindPush;
            campaignPushValue = pushSettings.campaignPush;
            sendPinpointUpdate();
        }

        @Override
        public void onFailure(String message) {
            b.y.w.W();
            remindPushValue = "0";
            campaignPushValue = "0";
            sendPinpointUpdate();
        }
    };

    // 共通情報の一括取得の結果受取
    public ApiRequest.ApiCallback generalListCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int code) {
            b.y.w.W();
            // Clearing requesting is the only thing done on error.
            requesting = false;
        }

        @Override
        public void onSuccess(JSONObject content) {
            b.y.w.W();
            int result = 0;
            try {

                // "resultCode" takes precedence over "result"; if neither key is present, the
                // result stays 0 and only the agreement check runs.
                if (content.has("resultCode")) result = content.getInt("resultCode");
                else if (content.has("result")) result = content.getInt("result");
                // 40001 leads only to the maintenance scan; the agreement check below runs only
                // for other results.
                if (result == 40001) {
                    // メンテナンス情報があれば、メンテナンス画面を表示
                    GeneralList list = generalListManager.getGeneralList();
                    if (list != null) {
                        List<GeneralItem> items = list.items;
                        if (items != null && items.size() > 0) {

                            for (int i = 0; i < items.size(); i++) {
                                // For each item whose key is "maintenance", the maintenance screen
                                // is started with that item and this activity is finished.
                                if (items.get(i).key.equals("maintenance")) {
                                    startActivity(MaintenanceActivity.createIntent(getApplication(), items.get(i)));
                                    finish();
                                }
                            }
                        }
                    }

                    // 統合規約の同意が必要な場合、同意ページ表示
                } else if (generalListManager.needsForcedAgreement()) {
                    // Opens the agreement screen with both forced-agreement extras set and the
                    // whole general list attached.
                    Intent agreementIntent = new Intent(MujiApplication.appContext, AgreementActivity.class);
                    agreementIntent.putExtra("forcedAgreement", true);
                    agreementIntent.putExtra("needsShowForcedAgreementDialog", true);
                    agreementIntent.putExtra("generalList", generalListManager.getGeneralList());
                    startActivity(agreementIntent);
                }
            } catch (JSONException e) {
                // getInt throws JSONException if the value is not an int; the error is caught, and
                // requesting is still cleared below.
                b.y.w.W();
                e.getLocalizedMessage();
            }
            requesting = false;

        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            b.y.w.W();
            // Clearing requesting is the only thing done on failure.
            requesting = false;
        }
    };

    // ActionBarのアイコンを更新する
    public final void updateActionBarIcon(){

        // Starts false; either source below can turn the badge on.
        boolean hasNotice = false;

        ImageButton actionLeft = findViewById(R.id.actionbar_left_button);

        Account info = appInfoStore.getCachedMember();

        // The cached member sets the badge when it has an unread notice or important news.
        // Example: unreadNotice 0 and unreadImportantNews 2 gives true; a null member gives false.
        hasNotice |= (info != null && (info.unreadNotice > 0 || info.unreadImportantNews > 0));

        final List<Gift> items = messageLoader.getItems();

        // Any item in messageLoader's list also turns the badge on.
        if(items != null && items.size() > 0) {
            hasNotice = true;
        }

        if (hasNotice) {
            actionLeft.setImageResource(R.drawable.selector_navi_btn_menu_ex);
            // The accessibility description is switched together with the icon.
            actionLeft.setContentDescription(getString(R.string.accessibility_actionbar_btn_menu_notice));
        } else {
            actionLeft.setImageResource(R.drawable.selector_navi_btn_menu);
            actionLeft.setContentDescription(getString(R.string.accessibility_actionbar_btn_menu));
        }
    }

    // A guest is sent to restore an existing account in the modal host; the result comes back here.
    public void showLogin() {
        Intent intent = new Intent(this, ModalActivity.class);
        intent.putExtra("fragmentClass", RestoreOptionsFragment.class);
        // ModalActivity receives the fragment class to show as an extra.
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * Static helper used by the loader callbacks to redraw the menu icon of the given activity.
     */
    public static void refreshActionBar(MainActivity activity) {
        activity.updateActionBarIcon();
    }

    // ◆プログレス表示/非表示
    public void showProgress(boolean visible) {
        View view = findViewById(R.id.mainProgressView);
        // Layouts without the progress view make this a no-op.
        if (view == null) return;
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ◆フラグ取得
    // 指定条件に対するフラグを取得
    public boolean isFlagSet(String target) {
        // A missing key or a stored null both read as false.
        if (flagMap != null && flagMap.containsKey(target)) {
            Boolean result = flagMap.get(target);
            return result != null ? result : false;
        }
        return false;
    }

    // ◆フラグ設定
    // 指定条件に対してフラグを設定
    public void setFlag(String target, boolean value) {
        // Adds the key, or replaces its value if it is already present.
        flagMap.put(target, value);
    }

    // ◆全フラグを一括設定
    public void setAllFlags(boolean value) {
        // Putting a value for a key that is already in a HashMap is not a structural change, so it
        // is allowed while iterating; an empty map stays empty.
        Iterator<Map.Entry<String, Boolean>> iterator = flagMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> entry = iterator.next();
            flagMap.put(entry.getKey(), value);
        }
    }

    // 補助処理
    // ◆会員カードタブ表示
    public final void showMembershipCardTab() {
        // 表示中の場合は処理を実行しない
        if (!Tab.MEMBERSHIP_CARD.equals(selectedTab)) {
            // From here on the card tab is not the current tab, so the switch below only needs
            // cases 0 to 3.
            b.y.w.W();
            // コンテンツ表示(会員カード)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle dataBundle;
                    // Each case starts the action from the current tab. Example: SEARCH (index 2)
                    // uses action_search_fragment_to_membership_card_fragment with a null "target"
                    // and the Other transition type.
                    switch(selectedTab.getIndex()){
                        case 0:
                            String target_favorite = null;
                            HashMap<String, Object> argMap = new HashMap();
                            // 受け渡す値を追加
                            argMap.put("target", target_favorite);
                            argMap.put("transitionType", AnalyticsKeys.Other.getType());

                            // 引数を生成
                            dataBundle = new Bundle();
                            // The null target is still put into the bundle, because the map holds
                            // the key.
                            if (argMap.containsKey("target")) dataBundle.putString("target", (String) argMap.get("target"));
                            if (argMap.containsKey("transitionType")) dataBundle.putInt("transitionType", (int) argMap.get("transitionType"));
                            navController.navigate(R.id.action_my_shop_fragment_to_membership_card_fragment, dataBundle, null);

                            break;
                        case 1:
                            String target_favorite_1 = null;
                            HashMap<String, Object> argMap_1 = new HashMap();
                            // 受け渡す値を追加
                            argMap_1.put("target", target_favorite_1);
                            argMap_1.put("transitionType", AnalyticsKeys.Other.getType());

                            // 引数を生成
                            dataBundle = new Bundle();
                            if (argMap_1.containsKey("target")) dataBundle.putString("target", (String) argMap_1.get("target"));
                            if (argMap_1.containsKey("transitionType")) dataBundle.putInt("transitionType", (int) argMap_1.get("transitionType"));
                            navController.navigate(R.id.action_shopping_fragment_to_membership_card_fragment, dataBundle, null);

                            break;
                        case 2:
                            String target_favorite_2 = null;
                            HashMap<String, Object> argMap_2 = new HashMap();
                            // 受け渡す値を追加
                            argMap_2.put("target", target_favorite_2);
                            argMap_2.put("transitionType", AnalyticsKeys.Other.getType());

                            // 引数を生成
                            dataBundle = new Bundle();
                            if (argMap_2.containsKey("target")) dataBundle.putString("target", (String) argMap_2.get("target"));
                            if (argMap_2.containsKey("transitionType")) dataBundle.putInt("transitionType", (int) argMap_2.get("transitionType"));

                            navController.navigate(R.id.action_search_fragment_to_membership_card_fragment, dataBundle, null);

                            break;
                        case 3:
                            String target_favorite_3 = null;
                            HashMap<String, Object> argMap_3 = new HashMap();
                            // 受け渡す値を追加
                            argMap_3.put("target", target_favorite_3);
                            argMap_3.put("transitionType", AnalyticsKeys.Other.getType());

                            // 引数を生成
                            dataBundle = new Bundle();
                            if (argMap_3.containsKey("target")) dataBundle.putString("target", (String) argMap_3.get("target"));
                            if (argMap_3.containsKey("transitionType")) dataBundle.putInt("transitionType", (int) argMap_3.get("transitionType"));
                            navController.navigate(R.id.action_favorite_fragment_to_membership_card_fragment, dataBundle, null);

                            break;
                    }
                    // As in onActivityResult, the tab and menu item are set after the switch,
                    // through the index that doubles as the menu position.
                    selectedTab = Tab.MEMBERSHIP_CARD;
                    bottomNavigation.getMenu().getItem(Tab.MEMBERSHIP_CARD.getIndex()).setChecked(true);
                }
            }, 100L);
        }
    }

    /**
     * Opens the page of the shop in the schemeValue kept from the last onNewIntent; errorMessage
     * (null after a successful follow) is shown there.
     */
    public static void openWebView(MainActivity mainActivity, String errorMessage) {
        // Static so that listeners holding the activity can call it; the true flag is passed
        // through to createShopSchemeIntent.
        Intent intent = WebViewActivity.createShopSchemeIntent(
                mainActivity.getApplicationContext(),
                mainActivity.schemeValue,
                true,
                errorMessage
        );

        mainActivity.startActivity(intent);
    }

    // ◆音声UIアイコン表示
    public final void updateVoiceUi(Tab currentTab) {
        // Unlike onCreate, this leaves the preference unchanged and makes the button visible
        // explicitly.
        boolean isVoiceUi = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isVoiceUi", false);
        // 音声UIボタン状態更新
        if (isVoiceUi && Tab.SHOPPING.equals(currentTab)) {
            voiceButton.setVisibility(View.VISIBLE);
            // Attaches the button to the page currently shown inside the nav host.
            Fragment fragment = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
            voiceButton.attachFragment(fragment);

        } else {
            voiceButton.setVisibility(View.GONE);
        }
    }

    // 結果管理用enum
    // 音声UI設定結果
    public enum SettingResult {
        /**
         * Result codes from the voice UI settings screen, matched against resultCode in
         * onActivityResult; SET is 1.
         */
        SET(1),
        UN_SET(0);

        public int result;

        private SettingResult(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * Index is used as a saved tab value, as the switch key in onActivityResult and
     * showMembershipCardTab, and as the position of the item in the bottom menu, so the order here
     * must match the menu.
     */
    public enum Tab {
        MY_SHOP("MyShopTabFragment", 0),
        SHOPPING("ShoppingFragment", 1),
        SEARCH("SearchFragment", 2),
        FAVORITE("FavoriteFragment", 3),
        MEMBERSHIP_CARD("MembershipCardFragment",4);

        public int index;
        /**
         * Tag string kept with each tab; this class does not read it.
         */
        public String tag;

        private Tab(String tag, int index) {
            this.tag = tag;
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * Account result codes; onActivityResult reacts to SET (6) by showing the card tab.
     */
    public enum AccountResult {
        SET(6),
        UN_SET(5);

        public int result;

        private AccountResult(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * Click result codes; onActivityResult reacts to CLICK (4) by moving to the Favorite tab.
     */
    public enum ClickResult {
        CLICK(4),
        UN_CLICK(3);

        public int result;

        private ClickResult(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }
    }
}
