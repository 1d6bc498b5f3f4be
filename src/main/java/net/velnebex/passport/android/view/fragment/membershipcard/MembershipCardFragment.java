/*
 * Runs the membership card screen: it loads the member's account, shows the barcode and its
 * number, animates an OpenGL pie chart of miles, and shows a stage-up dialog when the account
 * reports one. onResume calls refreshCard, and the AccountApi result arrives at onSuccess, onError
 * or onFailure. Each path that has an account, fresh or cached, calls updateBarcode, which fills
 * the renderer fields and starts the updateRunnable polling loop. For non-guests, onStart requests
 * location permission; a location leads to a nearby-shop request whose shop list onRequestFinished
 * turns into the shop message. onCreateView also routes a push "target" argument to a web page or
 * the coupon list.
 */
package net.velnebex.passport.android.view.fragment.membershipcard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import net.velnebex.passport.android.BackButtonListener;
import net.velnebex.passport.android.CloseButtonListener;
import app.api.AccountApi;
import app.api.ApiCallback;
import app.member.core.lib.api.CouponCallback;
import app.member.core.lib.api.CouponListPresenter;
import app.api.NearbyShopRequest;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.DenyListener;
import app.ui.dialog.RetryDialogFragment;
import app.base.BaseFragment;
import app.member.core.lib.fragment.base.HelpButtonListener;
import app.coupon.view.CouponListFragment;
import app.location.LocationResultCallback;
import app.location.LocationFinder;
import app.loyalty.model.Account;
import app.loyalty.model.Gift;
import app.loyalty.model.DistType;
import app.loyalty.model.tracking.TrackingEvent;
import app.image.FileCacheUtil;
import app.net.RequestParams;
import app.data.AppDataCleaner;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.web.url.UrlClassifier;
import app.url.PageType;
import app.url.UrlBuilder;
import app.member.core.lib.view.PieChartRenderer;
import app.ui.SafeClickListener;
import app.membershipcard.NearbyShopCallback;
import app.membershipcard.MembershipCardFragmentArgs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.InnerPieChartContentView;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Implements several callback interfaces so it can receive account results, retry and deny dialog
 * answers, app background changes and location results.
 */
public class MembershipCardFragment extends BaseFragment implements ApiCallback, RetryDialogFragment.RetryListener,
        MujiApplication.BackgroundStateListener, ConfirmDialogFragment.ConfirmListener, DenyListener, LocationResultCallback {

    /**
     * Inflated layout; most lookups go through it rather than getView(), so they work before
     * onCreateView has returned.
     */
    public View rootView;

    /**
     * Replaced with a new instance on every refreshCard and cancelled in onStop; onError and
     * onFailure read the cached member from it.
     */
    public AccountApi accountApi;

    public Bitmap barcodeBitmap;

    /**
     * Visible only in portrait; it is paused and resumed together with the fragment.
     */
    public GLSurfaceView pieChartView;
    /**
     * Built in onCreateView around the inner chart contents view; updateBarcode sets its colours,
     * range and offset from the account.
     */
    public PieChartRenderer pieChartRenderer;

    public ConstraintLayout shopMessageArea;
    public TextView shopNameText;

    /**
     * Loaded from assets in onCreateView and applied to the barcode number text.
     */
    public Typeface barcodeTypeface;

    /**
     * Shown by updateBarcode only when no barcode bitmap could be built.
     */
    public View barcodeLoadingView = null;
    public AppCompatButton couponButton;
    public ConstraintLayout phoneRegistrationArea;
    public AppCompatButton phoneRegistrationButton;

    public LocationFinder locationFinder;
    public NearbyShopRequest shopFetcher;
    public CouponListPresenter couponPresenter;

    /**
     * Set only when exactly one shop with country code "tw" comes back from the nearby search.
     */
    public Shop selectedShop;

    /**
     * Stays null until the first account result or cached member; updateBarcode reads it without a
     * null check, so callers must set it first.
     */
    public Account account = null;
    /**
     * Pending stage-up dialog text; onBackgroundStateChanged shows it and clears it once the app
     * returns to the foreground.
     */
    public String stageUpMessage;

    public Handler handler = new Handler();
    /**
     * Polls the renderer's progress every 50 ms and fades in the inner chart text when the count
     * first becomes non-negative. It stops posting itself once the shown mile count reaches the
     * account total. updateBarcode starts it 1000 ms after the chart data is set.
     */
    public Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {

            // The loop can still be queued after the view is destroyed; returning here stops it
            // from touching missing views.
            if (getView() == null) {
                return;
            }

            // Adds the renderer's offset back to its relative progress to get the absolute mile
            // count. Example: offset 2000 and renderer progress 1500 give 3500, which ends the
            // loop when totalMile is 3500.
            long currentMile = pieChartRenderer.currentMile + pieChartRenderer.offset;
            pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            final View chartContents = getInnerPieChartContentView(MembershipCardFragment.this, getView()).getInnerContentArea();
            // A negative renderer count hides the inner text; the first non-negative count shows
            // it with a one-second fade from transparent to opaque.
            if (pieChartRenderer.currentMile >= 0) {
                getInnerPieChartContentView(MembershipCardFragment.this, getView()).setCurrentMile(currentMile);
                if (chartContents.getVisibility() == View.GONE) {
                    chartContents.setVisibility(View.VISIBLE);
                    AlphaAnimation anime = new AlphaAnimation(0.0f, 1.0f);
                    anime.setDuration(1000);
                    chartContents.startAnimation(anime);
                }
            } else {
                chartContents.setVisibility(View.GONE);
            }

            pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

            if (handler != null) {
                // Once the count reaches the total, the chart drops back to on-demand rendering;
                // otherwise the runnable posts itself again after 50 ms.
                if (currentMile >= (account != null ? account.totalMile : 0)) {
                    pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                } else {
                    handler.postDelayed(this, 50);
                }
            }

            // Once the count reaches the total (0 when the account is gone, e.g. offline with
            // nothing kept), the scroll view jumps to the bottom after 300 ms.
            if(currentMile >= (account != null ? account.totalMile : 0)) {
                final ScrollView scrollArea = (ScrollView) rootView.findViewById(R.id.scroll_area);
                scrollArea.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollArea.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 300L);
            }
        }

    };

    /**
     * Coupon load result; any non-empty list reveals the coupon button. Errors, failures and empty
     * lists leave it as the layout set it, since it is never hidden here.
     */
    public CouponListPresenter.Callback couponListener = new CouponListPresenter.Callback() {
        @Override
        public void onError(int responseCode) {
            b.y.w.W();
        }

        @Override
        public void onFailure(String message) {
            b.y.w.W();
        }

        @Override
        public void onSuccess(List<Gift> coupons) {
            b.y.w.W();
            if (coupons.size() > 0) {
                couponButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Looks up the inner pie chart contents view under the given view and returns null when the
     * view is null. The fragment parameter is not used.
     */
    public static InnerPieChartContentView getInnerPieChartContentView(MembershipCardFragment membershipCardFragment, View view) {
        View displayedView = null;
        if (view != null) {
            displayedView = view.findViewById(R.id.inner_pie_chart_contents);
        }
        return (InnerPieChartContentView) displayedView;
    }

    /**
     * Sets the toolbar title and turns the right action bar button into a help button that calls
     * back into onHelpButtonClick.
     */
    @Override
    public void onScreenShown() {
        initToolbar();
        showToolbar();
        setToolbarTitle(getString(R.string.membership_card_title), getString(R.string.accessibility_membership_card_title));

        ImageButton helpButton = (ImageButton) getActivity().findViewById(R.id.actionbar_right_button);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setImageResource(R.drawable.icon_help);
        helpButton.setContentDescription(getString(R.string.accessibility_actionbar_btn_help));
        helpButton.setOnClickListener(new HelpButtonListener(this));
    }

    /**
     * Creates the coupon presenter early and binds couponListener, so the coupon load in
     * onViewCreated reports to this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AccountApi(getContext());
        couponPresenter = new CouponListPresenter(getContext());
        couponPresenter.callback = couponListener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // request location permission
        if (requestCode == 101) {
            // permissions and grantResults are parallel arrays; only the fine location entry is
            // handled. Both branches record the answer and clear the first-confirmation flag in
            // the default shared preferences.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        editor.putBoolean("locationPermission", true);
                        editor.commit();

                        SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        editor2.putBoolean("isFirstLocationConfirm", false);
                        editor2.commit();

                        // Calls the permission check again; with the permission now granted it
                        // takes the branch that starts the LocationFinder.
                        requestLocationPermission();
                    } else {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        editor.putBoolean("locationPermission", false);
                        editor.commit();

                        SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        editor2.putBoolean("isFirstLocationConfirm", false);
                        editor2.commit();

                        // A denial passes a null location, so no shop request starts.
                        onLocationResult(null);
                    }
                }
            }
        }
    }

    /**
     * Starts location lookup only when fine location is already granted; otherwise it asks for it
     * with request code 101, which onRequestPermissionsResult matches.
     */
    public void requestLocationPermission() {
        boolean permissionCheck = ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (!permissionCheck) {
            this.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 101);
        } else {
            locationFinder = new LocationFinder(getContext(), this);
            locationFinder.start();
        }
    }

    /**
     * Tapping the barcode raises screen brightness; onPause and the back key restore it with
     * resetBrightness.
     */
    public static void onBarcodeAreaClicked(MembershipCardFragment fragment) {
        fragment.setMaxBrightness();
    }

    public static void openFragment(MembershipCardFragment fragment, Class clazz) {
        fragment.showModal(clazz);
    }

    /**
     * Builds the account from the response, draws the card, then compares the stage-up data with
     * the values stored from the last load. Example: stored code "030" and current "040" with
     * stageUp 1 take the changed-code branch and set the stage-up message.
     */
    @Override
    public void onSuccess(JSONObject json) {
        setLoadingVisible(false);
        account = new Account(json);
        updateBarcode();

        final AppDataCleaner cleaner = AppDataCleaner.INSTANCE;
        final int stageUp = account.stageUp;
        final String stageCode = account.stageCode;
        // stage up
        if (stageUp == 1) {
            // Same stage code as last time: a message is set only if the stored stageUp was 0 and
            // the code is "040"; any other stored combination shows nothing.
            if (cleaner.getString(MujiApplication.appContext, "satageCode").equals(stageCode)) {
                if (cleaner.getInt(MujiApplication.appContext, "satageUp") == 0 && stageCode.equals("040")) {
                    stageUpMessage = getString(R.string.passport_message, account.stageName);
                    // While the app is in the background the dialog is held back; stageUpMessage
                    // stays set for onBackgroundStateChanged to show later.
                    if (!MujiApplication.isBackground) {
                        showStageUpDialog();
                    }
                }
            } else {
                // Only these four stage codes produce a message; any other code leaves
                // stageUpMessage as it was, so the check below can skip the dialog.
                if (stageCode.equals("010") || stageCode.equals("020") || stageCode.equals("030") || stageCode.equals("040")) {
                    stageUpMessage = getString(R.string.passport_stageup_message, account.stageName);
                }
                if (!MujiApplication.isBackground && stageUpMessage != null && !stageUpMessage.isEmpty()) {
                    showStageUpDialog();
                }
            }
        }
        // The current code and flag are always stored, including when stageUp is not 1, so the
        // next load compares against this result.
        cleaner.putString(MujiApplication.appContext, "satageCode", stageCode);
        cleaner.putInt(MujiApplication.appContext, "satageUp", stageUp);
    }

    /**
     * Toggles the loading ring; it does nothing once the view is gone, because result callbacks
     * can arrive after the view is destroyed.
     */
    public final void setLoadingVisible(boolean visibility) {
        if (getView() == null) {
            return;
        }

        View loadingRing = getView().findViewById(R.id.loading_ring);
        loadingRing.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * true shows the cover view over the GL surface and false removes it. The cover is shown
     * before leaving the screen (back key, help, pause) and removed in onResume.
     */
    public void setSurfaceViewCover(boolean hidden) {
        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.surface_view_cover).setVisibility(hidden ? View.VISIBLE : View.GONE);
    }

    /**
     * On an error response it falls back to the cached member and draws the card only when one
     * exists; no retry dialog is offered here.
     */
    @Override
    public void onError(int responseCode) {
        setLoadingVisible(false);
        account = accountApi.getCachedMember();
        if (account != null) {
            updateBarcode();
        }
    }

    @Override
    public void onFailure(String s) {
        setLoadingVisible(false);
        // A cached member is drawn if one exists. Without one, the retry dialog appears only when
        // no cached file exists for the account info URL and the fragment is still added.
        account = accountApi.getCachedMember();
        if (account != null) {
            updateBarcode();
        } else {
            final String requirePath = getContext().getString(R.string.api_get_account_info);
            final String apiPath = UrlBuilder.buildLocalizedUrl(getContext().getString(R.string.url_corporate_domain), requirePath);
            if (getActivity() != null) {
                final String filePath = FileCacheUtil.getCachedFilePath(getActivity(), apiPath,
                        FileCacheUtil.CacheFileType.API);
                if (filePath == null || !new File(filePath).exists()) {
                    if (isAdded()) {
                        // Request code -100 is the value onRetry matches to reload the account.
                        RetryDialogFragment.newInstance(
                                this,
                                -100,
                                -1
                        )
                                .showDialog(getFragmentManager());
                    }
                }
            }
        }
    }

    @Override
    public void onConfirmed(int s1, int s2) {
        // do nothing.
    }

    /**
     * Deny code 100 is handled as having no location, which starts no shop request; other codes
     * are ignored.
     */
    @Override
    public void onDenied(int i) {
        switch (i) {
            case 100:
                onLocationResult(null);
                break;
        }
    }

    /**
     * Reloads the account for the retry dialog raised in onFailure; the result comes back through
     * the same ApiCallback methods.
     */
    @Override
    public void onRetry(int requestCode, int resultCode, int retryCount, Bundle callbackContext) {
        if (requestCode == -100) {
            setLoadingVisible(true);
            accountApi.load(this, false);
        }
    }

    @Override
    public void onBackgroundStateChanged(boolean isBackground) {
        // Shows a message held back while in the background, then clears it so it appears only
        // once.
        if (!isBackground) {
            if (stageUpMessage != null && !stageUpMessage.isEmpty()) {
                showStageUpDialog();
                stageUpMessage = null;
            }
        }
    }

    @Override
    public void onLocationResult(Location location) {
        // A null location (denied permission or deny dialog) does nothing. Otherwise it searches
        // for shops around the coordinates with the passport distance type, and the fragment keeps
        // the request so onDestroy can cancel it.
        if (location != null) {
            shopFetcher = new NearbyShopRequest(getContext());
            shopFetcher.setSearchCondition(location.getLatitude(), location.getLongitude(), DistType.PASSPORT.getDistType(), "0", 0);
            shopFetcher.callback = new NearbyShopCallback(this);
            shopFetcher.execute();
        }
    }

    /**
     * Draws the whole card from account and the stored barcode number; account must be non-null
     * here. It reattaches the barcode click listener each time and fills the chart text with the
     * account.
     */
    public final void updateBarcode() {
        ConstraintLayout barcodeClickArea = (ConstraintLayout) rootView.findViewById(R.id.membership_card_barcode_area);
        barcodeClickArea.setOnClickListener(barcodeClickListener);

        if (getView() != null) {
            getInnerPieChartContentView(this, getView()).setAccount(account);
        }

        // The barcode number comes from the default shared preferences key "barcodeNo", not from
        // the account; a missing or empty value gives an empty barcode.
        final String text = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("barcodeNo", "");
        String barcodeNo = (text == null || text.equals("")) ? "" : text;

        // group the digits in blocks of four
        StringBuilder barcodeNumberString = new StringBuilder();
        for (int i = 0; i < barcodeNo.length(); i++) {
            barcodeNumberString.append(barcodeNo.charAt(i));
            // A space follows every fourth digit except at the end. Example: "1234567890123"
            // becomes "1234 5678 9012 3", and a 16-digit number ends without a trailing space.
            if ((i+1) % 4 == 0 && i + 1 != barcodeNo.length()) {
                barcodeNumberString.append(" ");
            }
        }

        TextView barcodeNumber = (TextView) rootView.findViewById(R.id.membership_card_barcode_number);
        barcodeNumber.setTypeface(barcodeTypeface);
        // The spoken description is the barcode area label, then the grouped number as spoken
        // text, then the max-brightness hint, joined without separators.
        barcodeNumber.setContentDescription(getString(R.string.accessibility_barcode_no_area) + AppUtils.getSpokenText(getContext(), barcodeNumberString.toString()) + getContext().getString(R.string.accessibility_screen_max_brightness));
        barcodeNumber.setText(barcodeNumberString.toString());

        ImageView barcodeImage = (ImageView) rootView.findViewById(R.id.membership_card_barcode_image);
        barcodeBitmap = b.y.w.createBarcodeBitmap(
                barcodeNo,
                getResources().getDimensionPixelSize(R.dimen.barcode_image_width),
                getResources().getDimensionPixelSize(R.dimen.barcode_image_height)
        );

        // If no bitmap comes back, the loading placeholder is shown; the null bitmap is still set
        // on the image view.
        if(barcodeBitmap == null) {
            barcodeLoadingView.setVisibility(View.VISIBLE);
        }

        barcodeImage.setImageBitmap(barcodeBitmap);

        if (pieChartRenderer != null) {
            pieChartRenderer.baseColor = Account.Tier.BASE.getOpenGlColor();
            pieChartRenderer.fillColor = Account.Tier.BASIC.getOpenGlColor();
            // Chart range and progress are measured from the current gift band start. Example:
            // nextGiftMile 5000, currentGiftMileFrom 2000, totalMile 3500 give chartMaxMile 3000,
            // targetMile 1500 and offset 2000.
            long nextStageMile = account.nextGiftMile;
            long totalMile = account.totalMile;
            long baseMile = account.currentGiftMileFrom;
            // -1 means there is no base mile to subtract
            if (baseMile == -1L) {
                pieChartRenderer.chartMaxMile = totalMile;
                pieChartRenderer.targetMile = totalMile;
                // With no base, the chart spans the whole total, the offset becomes 0 and
                // hasOffset is turned off.
                baseMile = 0L;
                pieChartRenderer.hasOffset = false;
            } else {
                pieChartRenderer.chartMaxMile = nextStageMile - baseMile;
                pieChartRenderer.targetMile = totalMile - baseMile;
            }
            pieChartRenderer.offset = baseMile;
            // The step count grows with the next gift threshold: 5000 miles gives (int)(5000 * 2 /
            // 1000 + 1) = 11.
            pieChartRenderer.stepCount = (int) (nextStageMile * 2.0f / 1000.0f + 1.0f);
        }

        // Rendering runs continuously while the animation plays; the runnable, started one second
        // later, switches it back when the total is reached.
        pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        handler.postDelayed(updateRunnable, 1000);

        // The phone registration prompt is shown only when the account has no phone number.
        if (!account.hasTel()) {
            phoneRegistrationArea.setVisibility(View.VISIBLE);
        } else {
            phoneRegistrationArea.setVisibility(View.GONE);
        }

        final int unreadCount = account.unreadNotice;
        b.y.w.W();
    }

    /**
     * Replaces the shop list with the fetcher's result and keeps shops whose lowercase country
     * code is "tw". Example: three shops with one "tw" shop show that shop's name; two shops with
     * none show the multiple-stores text; a single non-"tw" shop or an empty list hides the
     * message area.
     */
    public static void onRequestFinished(MembershipCardFragment fragment) {
        fragment.shops.clear();
        fragment.shops = fragment.shopFetcher.getShops();
        List<Shop> domesticShops = new ArrayList<>();
        for(Shop shop : fragment.shops) {
            if ("tw".equals(shop.countryCode.toLowerCase())) {
                domesticShops.add(shop);
            }
        }
        if (domesticShops.size() == 1) {
            fragment.selectedShop = domesticShops.get(0);
            String shopCode = fragment.selectedShop.shopCode;
            fragment.shopNameText.setText(fragment.selectedShop.shopName);
        }else if (fragment.shops.size() > 1) {
            fragment.shopNameText.setText(R.string.membership_card_checkin_multiple_stores);
        } else {
            fragment.shopMessageArea.setVisibility(View.GONE);
            return;
        }
        fragment.shopMessageArea.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container, as onCreateView requires.
        rootView = inflater.inflate(R.layout.fragment_membership_card, container, false);

        // Looks up the views used later, shows the loading ring until an account result arrives,
        // and builds the pie chart renderer.
        barcodeTypeface = Typeface.createFromAsset(getActivity().getAssets(), "MUJI FONT Light.otf");

        shopMessageArea = (ConstraintLayout) rootView.findViewById(R.id.membership_card_message_area);
        shopNameText = (TextView) rootView.findViewById(R.id.membership_card_message_shop_name);
        barcodeLoadingView = rootView.findViewById(R.id.membership_card_barcode_loading);

        couponButton = (AppCompatButton) rootView.findViewById(R.id.membership_card_coupon_button);

        phoneRegistrationArea = (ConstraintLayout) rootView.findViewById(R.id.membership_card_phone_number_registration_contents);
        phoneRegistrationButton = (AppCompatButton) rootView.findViewById(R.id.membership_card_phone_number_registration_button);

        rootView.findViewById(R.id.loading_ring).setVisibility(View.VISIBLE);

        pieChartView = (GLSurfaceView) rootView.findViewById(R.id.pie_chart_view);
        pieChartRenderer = new PieChartRenderer((InnerPieChartContentView) rootView.findViewById(R.id.inner_pie_chart_contents));

        // A back key press covers the GL surface and restores brightness. Returning false lets the
        // back press keep its normal handling.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    setSurfaceViewCover(true);
                    resetBrightness();
                }
                return false;
            }
        });

        // The root view must be focusable and focused to receive the key events above.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // A push notification can open this screen with a "target" argument that picks a page to
        // open on top of the card.
        if (getArguments() != null && getArguments().containsKey("target")) {
            Bundle arguments = getArguments();
            arguments.setClassLoader(MembershipCardFragmentArgs.class.getClassLoader());
            if (!arguments.containsKey("target")) {
                throw new IllegalArgumentException("Required argument \"target\" is missing and does not have an android:defaultValue");
            }
            final String target = arguments.getString("target");
            if (!arguments.containsKey("transitionType")) {
                throw new IllegalArgumentException("Required argument \"transitionType\" is missing and does not have an android:defaultValue");
            }
            b.y.w.debugLog("[MembershipCardFragment]Push target for Membership:" + target);
            if (!TextUtils.isEmpty(target)) {
                // The target is removed after it is read, so recreating the view with the same
                // arguments does not open the page again.
                getArguments().remove("target");
                b.y.w.debugLog("[MembershipCardFragment]pushNotificationShowModal target:" + target);
                // Targets 1-1, 1-3, 1-4, 6-1 and 6-2 open web pages (notifications, mile history,
                // shopping point history, purchase history, order history) built from the domain
                // and path resources. 1-2 opens the coupon list as a modal, and unknown targets do
                // nothing.
                if ("1-1".equals(target)) {
                    final String noticeUrl = UrlBuilder.buildTrackedUrl(
                            getContext().getString(R.string.url_corporate_domain),
                            getContext().getString(R.string.web_url_notification),
                            true
                    );
                    b.y.w.debugLog("[MembershipCardFragment]pushNotificationShowModal go next notification.");
                    getContext().startActivity(WebViewActivity.createWebViewIntent(getContext(), noticeUrl, null, null));
                } else if ("1-2".equals(target)) {
                    b.y.w.debugLog("[MembershipCardFragment]pushNotificationShowModal go next coupon.");
                    showModal(CouponListFragment.class);
                } else if ("1-3".equals(target)) {
                    final String mileageUrl = UrlBuilder.buildTrackedUrl(
                            getContext().getString(R.string.url_corporate_domain),
                            getContext().getString(R.string.web_url_mileage_history),
                            true
                    );
                    b.y.w.debugLog("[MembershipCardFragment]pushNotificationShowModal go next mile history.");
                    getContext().startActivity(WebViewActivity.createWebViewIntent(getContext(), mileageUrl, null, null));
                } else if ("1-4".equals(target)) {
                    final String shoppingPointUrl = UrlBuilder.buildTrackedUrl(
                            getContext().getString(R.string.url_corporate_domain),
                            getContext().getString(R.string.web_url_shopping_point_history),
                            true
                    );
                    b.y.w.debugLog("[MembershipCardFragment]pushNotificationShowModal go next shopping point history.");
                    getContext().startActivity(WebViewActivity.createWebViewIntent(getContext(), shoppingPointUrl, null, null));
                } else if ("6-1".equals(target)) {
                    final String url = UrlBuilder.buildTrackedUrl(
                            getContext().getString(R.string.url_corporate_domain),
                            getContext().getString(R.string.web_url_purchase_history),
                            true
                    );
                    b.y.w.debugLog("[SideMenuFragment] show purchase history.");
                    getContext().startActivity(WebViewActivity.createWebViewIntent(getContext(), url, null, null));
                } else if ("6-2".equals(target)) {
                    final String url = UrlBuilder.buildTrackedUrl(
                            getContext().getString(R.string.url_corporate_domain),
                            getContext().getString(R.string.web_url_order_history),
                            true
                    );
                    b.y.w.debugLog("[SideMenuFragment] show reservation history.");
                    getContext().startActivity(WebViewActivity.createWebViewIntent(getContext(), url, null, null));
                }
            }
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sizes the mile area and pie chart area from dimension resources picked by display
        // height.
        final Point size = AppUtils.getDisplaySize(getContext());
        ViewGroup mileArea = (ConstraintLayout) rootView.findViewById(R.id.membership_card_mile_area);
        ViewGroup.LayoutParams mileAreaParams = mileArea.getLayoutParams();
        FrameLayout pieChartArea = (FrameLayout) rootView.findViewById(R.id.membership_card_pie_chart_area);
        ViewGroup.LayoutParams pieChartAreaParams = pieChartArea.getLayoutParams();

        // smaller layout for low screens
        if (size.y <= 1280) {
            mileAreaParams.height = getResources().getDimensionPixelSize(R.dimen.mile_area_height_low);
            pieChartAreaParams.height = getResources().getDimensionPixelSize(R.dimen.pie_chart_area_height_low);
            pieChartAreaParams.width = getResources().getDimensionPixelSize(R.dimen.pie_chart_area_width_low);
        } else {
            mileAreaParams.height = getResources().getDimensionPixelSize(R.dimen.mile_area_height);
            pieChartAreaParams.height = getResources().getDimensionPixelSize(R.dimen.pie_chart_area_height);
            pieChartAreaParams.width = getResources().getDimensionPixelSize(R.dimen.pie_chart_area_width);
        }

        mileArea.setLayoutParams(mileAreaParams);
        pieChartArea.setLayoutParams(pieChartAreaParams);
        // The shop message stays hidden until onRequestFinished finds shops.
        shopMessageArea.setVisibility(View.GONE);

        // Tapping the shop message opens the shop search in a modal activity, with the fragment
        // class passed as an intent extra.
        shopMessageArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("fragmentClass", ShopSearchFragment.class);
                MembershipCardFragment.this.startActivity(intent);
            }
        });

        // Guests get neither a coupon button listener nor a coupon load; for members the tap is
        // tracked for analytics before the coupon list opens.
        if (!isGuest()) {
            couponButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onClick(View view) {
                    final TrackingEvent event = new TrackingEvent();
                    event.actionValue = getString(R.string.action_value_fmenu_mile_coupon);
                    new AnalyticsTracker(getContext()).trackAction(getString(R.string.action_menu_tap), event);

                    super.onClick(view);
                    openFragment(MembershipCardFragment.this, CouponListFragment.class);
                }
            });

            final CouponListPresenter presenter = couponPresenter;
            RequestParams rp	= presenter.createRequestParams();
            // The result reaches couponListener, which onCreate bound to this presenter.
            presenter.loadCoupons(presenter.getCouponListUrl(), new CouponCallback(presenter), rp,false);
        }
        // The GL surface is set up as translucent with 8 bits per colour and alpha channel and no
        // depth or stencil buffer, so the chart draws over the layout behind it. It renders only
        // on demand until updateBarcode starts the animation.
        pieChartView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        pieChartView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        pieChartView.setRenderer(pieChartRenderer);
        pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Opens the phone number registration page in a web view activity.
        phoneRegistrationButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick(View view) {
                String url = UrlBuilder.buildTrackedUrl(
                        getContext().getString(R.string.url_corporate_domain),
                        getContext().getString(R.string.web_url_phone_number_registration),
                        true
                );

                b.y.w.W();
                getContext().startActivity(WebViewActivity.createWebViewIntent(getContext(), url, null, null));
            }
        });
    }

    @Override
    public void onHelpButtonClick() {
        if (isGuest()) {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showLogin();
            }
        } else {
            setSurfaceViewCover(true);
            String url = UrlBuilder.buildTrackedUrl(
                    MujiApplication.appContext.getString(R.string.url_gcm_mng_domain),
                    MujiApplication.appContext.getString(R.string.web_url_help_contact),
                    false
            );
            NavController navController = ((CustomNavHostFragment) getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_fragment)).getNavController();
            int pageType = UrlClassifier.getPageType(getContext(), url);
            MainActivity activity = (MainActivity) getActivity();
            // The back and close buttons of the host activity are rewired before navigating; this
            // code casts the activity to MainActivity without checking its type.
            activity.findViewById(R.id.buttonBack).setOnClickListener(new BackButtonListener(activity));
            MainActivity closeActivity = (MainActivity) getActivity();
            closeActivity.findViewById(R.id.actionbar_close_button).setOnClickListener(new CloseButtonListener(closeActivity));

            // every web view destination requires a url
            if (url == null) {
                throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
            }
            Bundle bundle = new Bundle();
            bundle.putString("web_view_url", url);
            // Product detail pages get an empty share title; other detail pages also get the URL
            // as the share URL; both list types receive only the web view URL.
            if (PageType.ProductDetail.getType() == pageType) {
                bundle.putString("share_title", null);
                navController.navigate(R.id.action_membership_card_fragment_to_product_detail_web_view, bundle, null);
            } else if (PageType.ProductList.getType() == pageType) {
                navController.navigate(R.id.action_membership_card_fragment_to_product_list_web_view, bundle, null);
            } else if (PageType.OtherDetail.getType() == pageType) {
                bundle.putString("share_title", null);
                bundle.putString("share_url", url);
                navController.navigate(R.id.action_membership_card_fragment_to_other_detail_web_view, bundle, null);
            } else {
                navController.navigate(R.id.action_membership_card_fragment_to_other_list_web_view, bundle, null);
            }
        }
    }

    @Override
    public void onPause() {
        // Covers the GL surface and stops background notifications before pausing; brightness
        // raised by a barcode tap is restored here.
        setSurfaceViewCover(true);
        MujiApplication.backgroundStateListeners.remove(this);
        resetBrightness();
        super.onPause();

        pieChartView.onPause();
    }

    /**
     * Nearby shops from the last search; onRequestFinished clears the old list and then replaces
     * it.
     */
    public List<Shop> shops = new ArrayList<>();
    @Override
    public void onResume() {
        // Each resume tracks the page view, hides the activity progress, resumes GL rendering,
        // removes the cover and reloads the account, so the card is refreshed every time the
        // screen returns.
        new AnalyticsTracker(getContext()).trackPage(
                getActivity(),
                getString(R.string.page_name_passport, getString(R.string.adobe_country_code)),
                new TrackingEvent()
        );

        ((MainActivity) getActivity()).showProgress(false);
        super.onResume();

        pieChartView.onResume();
        setSurfaceViewCover(false);

        MujiApplication.backgroundStateListeners.add(this);
        refreshCard();

    }

    /**
     * Fetches the account again and shows it (after a shop follow, result 210).
     */
    public void refreshCard() {
        // request account info
        accountApi = new AccountApi(getActivity());
        accountApi.load(this, false);
    }

    /**
     * Shows the current stageUpMessage under the stage-up title; callers make sure the message is
     * set first.
     */
    public final void showStageUpDialog() {
        ConfirmDialogFragment.newInstance(getString(R.string.passport_stageup_title), stageUpMessage).showDialog(this.getFragmentManager());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Shows the pie chart only in portrait, the same rule onStart applies.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            pieChartView.setVisibility(View.VISIBLE);
        } else {
            pieChartView.setVisibility(View.GONE);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {

        // Stops location lookup and cancels the shop and coupon requests so their callbacks no
        // longer reach this fragment.
        if (locationFinder != null) {
            locationFinder.stop();
        }

        if (shopFetcher != null) {
            shopFetcher.cancel();
        }

        if (couponPresenter != null) {
            couponPresenter.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only members search for nearby shops; this runs on every start, and each grant creates a
        // new LocationFinder.
        if (!isGuest()) {
            requestLocationPermission();
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pieChartView.setVisibility(View.VISIBLE);
        } else {
            pieChartView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {

        // Cancels an account load in progress; onResume starts a new one through refreshCard.
        if (accountApi != null) {
            accountApi.cancel();
        }

        super.onStop();
    }

    /**
     * Routes barcode area taps through the static helper, which raises brightness.
     */
    public View.OnClickListener barcodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBarcodeAreaClicked(MembershipCardFragment.this);
        }
    };
}
