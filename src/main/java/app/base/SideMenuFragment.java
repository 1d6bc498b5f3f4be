/*
 * Side navigation drawer content that wires each menu entry to a web link, a tracked modal, or a
 * modal opened for a result, and keeps the user header and badges current. While resumed, it
 * registers with the application's user-info and coupon listener lists, whose callbacks re-run
 * updateUserInfo and updateCouponBadge; onPause removes it again. updateUserInfo reads the cached
 * account and sets the unread badge, nickname, profile icon and phone-registration button.
 * updateCouponBadge reads the stored coupon list. The modal listeners shown here finish by calling
 * closeDrawer, which closes the drawer after a short delay.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.util.AnalyticsKeys;
import app.util.AnalyticsTracker;
import app.coupon.view.CouponListFragment;
import app.coupon.view.LinkInformationFragment;
import app.coupon.view.RestoreOptionsFragment;
import app.api.AccountApi;
import app.member.core.lib.api.CouponListPresenter;
import app.image.FileCacheUtil;
import app.image.ImageLoader;
import app.loyalty.model.Account;
import app.loyalty.model.Gift;
import app.loyalty.model.tracking.TrackingEvent;
import app.settings.AppSettingsFragment;
import app.settings.MyPageFragment;
import app.settings.SupportFragment;
import app.ui.SafeClickListener;
import app.url.UrlBuilder;

import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import tw.com.mujipassport.android.app.R;

public class SideMenuFragment extends Fragment implements MujiApplication.UserInfoListener, MujiApplication.CouponListener {
    /**
     * Last account read by updateUserInfo; null when no member is cached, which switches the
     * header to its logged-out look.
     */
    public Account userInfo;
    /**
     * Spinner over the profile icon, kept so IconLoadListener can hide it once the icon bitmap
     * arrives.
     */
    public ProgressBar userImageLoadingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here only to attach listeners; the loading bar is the one view
        // kept in a field.
        View view = inflater.inflate(R.layout.side_menu, container, false);
        view.findViewById(R.id.user_information_area).setOnClickListener(new TrackedModalClickListener(this, null, MyPageFragment.class));
        view.findViewById(R.id.user_information_area).setOnClickListener(userInfoClickListener);

        userImageLoadingBar = (ProgressBar)view.findViewById(R.id.user_image_loading);

        // Most web entries pass the corporate domain and true to buildTrackedUrl; the external
        // group link further down uses the non-dev domain resource and passes false.
        view.findViewById(R.id.information_area).setOnClickListener(new WebLinkClickListener(this, UrlBuilder.buildTrackedUrl(getContext().getString(R.string.url_corporate_domain), getContext().getString(R.string.web_url_notification), true)));

        // Coupon list opens with a tracking label, so taps are logged; entries built with a null
        // label open without tracking.
        view.findViewById(R.id.coupon_area).setOnClickListener(new TrackedModalClickListener(this, getString(R.string.action_value_hmenu_my_coupon),
                CouponListFragment.class));

        view.findViewById(R.id.event_button)
                .setOnClickListener(new WebLinkClickListener(this, UrlBuilder.buildTrackedUrl(getContext().getString(R.string.url_corporate_domain), getContext().getString(R.string.web_url_event_list), true)));

        view.findViewById(R.id.shop_search_button).setOnClickListener(shopSearchClickListener);

        view.findViewById(R.id.purchase_history_button).setOnClickListener(new WebLinkClickListener(this, UrlBuilder.buildTrackedUrl(getContext().getString(R.string.url_corporate_domain), getContext().getString(R.string.web_url_purchase_history), true)));
        view.findViewById(R.id.reservation_history_button).setOnClickListener(new WebLinkClickListener(this, UrlBuilder.buildTrackedUrl(getContext().getString(R.string.url_corporate_domain), getContext().getString(R.string.web_url_order_history), true)));

        view.findViewById(R.id.link_ryohinkeikaku_button).setOnClickListener(new WebLinkClickListener(this, UrlBuilder.buildTrackedUrl(getContext().getString(R.string.url_corporate_domain_non_dev), getContext().getString(R.string.web_url_ryohin_keikaku), false)));

        view.findViewById(R.id.phone_number_register_button)
                .setOnClickListener(new WebLinkClickListener(this, UrlBuilder.buildTrackedUrl(getContext().getString(R.string.url_corporate_domain), getContext().getString(R.string.web_url_phone_number_registration), true)));

        // Settings opens for a result using the UN_SET value as its request code, so the returned
        // result can be matched to this entry.
        view.findViewById(R.id.app_settings_button).setOnClickListener(new RequestModalClickListener(this, AppSettingsFragment.class, MainActivity.SettingResult.UN_SET.getResult()));

        view.findViewById(R.id.link_information_button).setOnClickListener(new TrackedModalClickListener(this, null, LinkInformationFragment.class));

        // Unlike the link information entry above, restore options open for a result under request
        // code 310, so their result returns to this fragment.
        view.findViewById(R.id.restore_account_button).setOnClickListener(new RequestModalClickListener(this, RestoreOptionsFragment.class, 310));
        view.findViewById(R.id.support_button).setOnClickListener(new TrackedModalClickListener(this, getString(R.string.action_value_hmenu_support),
                SupportFragment.class));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the adds in onResume, so the application's user and coupon callbacks stop
        // reaching this fragment while it is paused.
        MujiApplication.userInfoListeners.remove(this);
        MujiApplication.couponListeners.remove(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MujiApplication.userInfoListeners.add(this);
        // Both badges and the header are refreshed on every resume, because changes made while
        // paused produced no callbacks here.
        updateCouponBadge();
        MujiApplication.couponListeners.add(this);
        updateUserInfo();
    }

    /**
     * Refreshes the header from AccountApi's cached member: unread badge, nickname, profile icon
     * and phone-registration layout when a member exists, or the default icon and placeholder name
     * when none is cached. Called from onResume and from the refreshUserInfo callback.
     */
    public final void updateUserInfo() {
        AccountApi accountApi = new AccountApi(getActivity());
        userInfo = accountApi.getCachedMember();

        if (getView() != null) {
            ImageView informationExclamation = (ImageView) getView().findViewById(R.id.information_exclamation);
            // Badge shows when either unread count is at least one, e.g. unreadImportantNews 0 and
            // unreadNotice 2 shows it; INVISIBLE rather than GONE keeps the layout space.
            if (userInfo != null && (userInfo.unreadImportantNews >= 1 || userInfo.unreadNotice >= 1)) {
                //メッセージが存在したかチェック
                informationExclamation.setVisibility(View.VISIBLE);
            } else {
                //メッセージが存在しない時はお知らせバッチを出さない
                informationExclamation.setVisibility(View.INVISIBLE);
            }
        }

        TextView userNameTextView = (TextView) getView().findViewById(R.id.user_name_text_view);
        if (userInfo != null) {

            Context appContext = getActivity().getApplicationContext();

            String nickName;
            // A null or empty nickname falls back to the no_date_string resource text.
            if (userInfo.nickName == null || userInfo.nickName.equals("")) {
                nickName = appContext.getString(R.string.no_date_string);
            } else {
                nickName = userInfo.nickName;
            }
            userNameTextView.setText(nickName);

            // When the shown name is that placeholder, screen readers get the separate
            // accessibility string instead of the placeholder text.
            if (getContext().getString(R.string.no_date_string).equals(nickName)) {
                nickName = getString(R.string.accessibility_no_date_string);
            }
            userNameTextView.setContentDescription(nickName);

            Account myUser = userInfo;
            if (getView() != null) {
                // プロフィール画像
                ImageView imageView = (ImageView) getView().findViewById(R.id.user_icon_image_view);

                Context context = getContext();

                // The placeholder icon comes from the path stored under defaultUserIconPath,
                // decoded with the DEFAULT_USER_ICON cache type; a missing preference yields an
                // empty path.
                String defaultIconPath = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("defaultUserIconPath", "");
                BitmapDrawable placeHolder = new BitmapDrawable(getContext().getResources(),
                        ImageLoader.decodeBitmap(getContext(),
                                defaultIconPath != null && !defaultIconPath.equals("") ? defaultIconPath : "",
                                -1,
                                FileCacheUtil.CacheFileType.DEFAULT_USER_ICON));

                // Loads the member's icon into imageView over the placeholder; IconLoadListener
                // then shows the bitmap and hides userImageLoadingBar, which stays visible if the
                // loader reports a null bitmap.
                ImageLoader.loadImage(context, myUser.userIconImage, placeHolder, imageView, null, -1, -1, new IconLoadListener(this, imageView, userImageLoadingBar), true, myUser.isIconImageSet());
            }

            //電話番号未登録広告を下部に出すか否か
            AppCompatButton phoneNumRegisterButton = (AppCompatButton) getView().findViewById(R.id.phone_number_register_button);
            // Without a phone number, the registration button shows with the normal top margin and
            // the settings button gets none. With one, the button is gone and the settings button
            // takes that margin instead, so exactly one of the two carries the top spacing.
            if(!userInfo.hasTel()) {
                phoneNumRegisterButton.setVisibility(View.VISIBLE);

                ViewGroup.MarginLayoutParams phoneNumRegisterButtonParam = (ViewGroup.MarginLayoutParams) phoneNumRegisterButton.getLayoutParams();
                phoneNumRegisterButtonParam.setMargins(0, getResources().getDimensionPixelSize(R.dimen.margin_top_normal), 0, 0);
                phoneNumRegisterButton.setLayoutParams(phoneNumRegisterButtonParam);

                AppCompatButton settingsButton = (AppCompatButton) getView().findViewById(R.id.app_settings_button);
                ViewGroup.MarginLayoutParams settingsParam = (ViewGroup.MarginLayoutParams) settingsButton.getLayoutParams();
                settingsParam.setMargins(0, 0, 0, 0);
                settingsButton.setLayoutParams(settingsParam);
            } else {
                phoneNumRegisterButton.setVisibility(View.GONE);

                AppCompatButton settingsButton = (AppCompatButton) getView().findViewById(R.id.app_settings_button);
                ViewGroup.MarginLayoutParams settingsParam = (ViewGroup.MarginLayoutParams) settingsButton.getLayoutParams();
                settingsParam.setMargins(0, getResources().getDimensionPixelSize(R.dimen.margin_top_normal), 0, 0);
                settingsButton.setLayoutParams(settingsParam);
            }
        } else {
            //未ログインの場合情報を変更
            ImageView imageView = (ImageView) getView().findViewById(R.id.user_icon_image_view);
            String defaultIconPath = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("defaultUserIconPath", "");
            imageView.setImageDrawable(new BitmapDrawable(getContext().getResources(),
                    ImageLoader.decodeBitmap(getContext(),
                            defaultIconPath != null && !defaultIconPath.equals("") ? defaultIconPath : "",
                            -1,
                            FileCacheUtil.CacheFileType.DEFAULT_USER_ICON)));
            userNameTextView.setText(getString(R.string.no_date_string));
            userNameTextView.setContentDescription(getString(R.string.accessibility_no_date_string));
        }
    }

    @Override
    public void refreshUserInfo() {
        updateUserInfo();
    }

    @Override
    public void refreshCoupons() {
        updateCouponBadge();
    }

    /**
     * Closes the left drawer 100 ms later through a Handler on the current thread's looper, so the
     * close runs after the click handler that started the modal has returned. The runnable
     * re-checks the activity because the fragment may detach within the delay, and it casts the
     * host to MainActivity.
     */
    public final void closeDrawer() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                MainActivity activity = (MainActivity) getActivity();
                // close the left drawer if it is open
                DrawerLayout drawerLayout = activity.drawerLayout;
                // A null drawer layout leaves isDrawerOpen false, so nothing is closed.
                boolean isDrawerOpen = false;
                if (drawerLayout != null) {
                    isDrawerOpen = drawerLayout.isDrawerOpen(Gravity.LEFT);
                }
                if (isDrawerOpen) {
                    DrawerLayout currentDrawerLayout = activity.drawerLayout;
                    if (currentDrawerLayout != null) {
                        currentDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            }
        }, 100);
    }


    /**
     * Logs a shop-search tap labelled with the menu name. It then opens the search modal with the
     * menu as its transition type and waits for a result under request code 110.
     */
    public View.OnClickListener shopSearchClickListener = new SafeClickListener() {
        @Override
        public void onClick(View v) {
            super.onClick(v);
            //shop search
            TrackingEvent event = new TrackingEvent();
            event.actionValue = getString(R.string.action_value_search_shop, getString(R.string.mp_hmenu));
            new AnalyticsTracker(getContext()).trackAction(getString(R.string.action_menu_tap), event);
            Intent intent = new Intent(getActivity(), ModalActivity.class);
            intent.putExtra("fragmentClass", ShopSearchFragment.class);
            intent.putExtra(AnalyticsKeys.TRANSITION_TYPE_KEY, getContext().getString(R.string.mp_hmenu));
            SideMenuFragment.this.startActivityForResult(intent, 110);
            closeDrawer();
        }
    };

    /**
     * Opens the my-page modal for a result, using ClickResult.CLICK's value as request code; this
     * is the listener left on the user area after onCreateView.
     */
    public View.OnClickListener userInfoClickListener = new SafeClickListener() {
        @Override
        public void onClick(View v) {
            super.onClick(v);
            //edit my user info
            Intent intent = new Intent(getActivity(), ModalActivity.class);
            intent.putExtra("fragmentClass", MyPageFragment.class);
            SideMenuFragment.this.startActivityForResult(intent, MainActivity.ClickResult.CLICK.getResult());
            closeDrawer();
        }
    };

    /**
     * クーポンのお知らせバッチの表示を切り替える
     */
    public final void updateCouponBadge() {
        // Returns early when the view has not been created yet or has already been destroyed.
        if (getView() == null) {
            return;
        }

        ImageView couponExclamation = (ImageView) getView().findViewById(R.id.coupon_exclamation);

        // Reads the stored coupon list through a new presenter. A null or empty list hides the
        // badge; one or more coupons shows it.
        CouponListPresenter presenter = new CouponListPresenter(getContext());
        List<Gift> coupons = presenter.getItems();

        if (coupons != null && coupons.size() >= 1) {
            couponExclamation.setVisibility(View.VISIBLE);
        } else {
            couponExclamation.setVisibility(View.INVISIBLE);
        }
    }
}
