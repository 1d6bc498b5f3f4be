/*
 * Shows the member's nickname and avatar and routes the menu buttons to web pages, a profile
 * screen or closing the host activity. onCreateView stores the views in fields that onViewCreated,
 * userInfoCallback and UserInfoBinder all read, so it must run first. On resume the cached member
 * is bound at once or loaded through AccountApi; members with a phone number are sent to the
 * account change page with request code 101, and onActivityResult then reloads the account through
 * userInfoCallback. loginRedirectPending is set for that round trip, cleared by every
 * userInfoCallback outcome, and UserInfoBinder binds nothing while it is set.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.api.AccountApi;
import app.api.AccountFetchCallback;
import app.api.ApiCallback;
import app.util.AnalyticsTracker;
import app.url.UrlBuilder;
import app.base.BaseFragment;
import app.loyalty.model.Account;
import app.loyalty.model.tracking.TrackingEvent;
import app.image.FileCacheUtil;
import app.image.ImageLoader;

import b.y.w;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

import c.c.a.a.PageTracker;

import tw.com.mujipassport.android.app.R;

public class MyPageFragment extends BaseFragment {

    /**
     * True from the jump to the account change page until userInfoCallback finishes; Android
     * delivers onActivityResult before onResume, so the onResume bind of the stale cached member
     * is skipped while the reload runs.
     */
    public boolean loginRedirectPending;

    public AppCompatButton followListButton;
    public AppCompatButton favoriteButton;
    public AppCompatButton purchaseHistoryButton;
    public AppCompatButton reservationHistoryButton;
    public AppCompatButton mileageHistoryButton;
    public AppCompatButton userSettingButton;
    public TextView userNameText;
    public ImageView userImageView;
    public ProgressBar userImageLoading;

    /**
     * Attached to favoriteButton: hands the host activity the CLICK result code with an empty
     * intent and finishes it.
     */
    public View.OnClickListener closeClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent();
            MyPageFragment.this.getActivity().setResult(MainActivity.ClickResult.CLICK.getResult(), intent);
            MyPageFragment.this.getActivity().finish();
        }
    };

    public View.OnClickListener userMenuClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Reads only the cached member; with none cached the user goes to the profile screen,
            // the same as a member without a phone number.
            Account account = (new AccountApi(MyPageFragment.this.getContext())).getCachedMember();
            TrackingEvent event;
            if (account != null) {
                if (account.hasTel()) {
                    // Set before leaving so bindUserInfo ignores the cached account until the
                    // reload after request 101 completes.
                    MyPageFragment.this.loginRedirectPending = true;
                    String loginUrl = UrlBuilder.buildTrackedUrl(
                            MyPageFragment.this.getContext()
                                    .getString(R.string.url_corporate_domain),
                            MyPageFragment.this.getContext()
                                    .getString(R.string.web_url_account_change), true);
                    MyPageFragment fragment = MyPageFragment.this;
                    // Request code 101 is the one onActivityResult checks to start the account
                    // reload.
                    fragment.startActivityForResult(
                            WebViewActivity.createWebViewIntent(
                                    fragment.getContext(), loginUrl, null, null), 101);
                } else {
                    // The menu-tap event is tracked only on the paths that open
                    // ProfileSettingsFragment, not on the web redirect.
                    event = new TrackingEvent();
                    event.actionValue = MyPageFragment.this
                            .getString(R.string.action_value_hmenu_my_user);
                    new AnalyticsTracker(MyPageFragment.this.getContext()).trackAction(
                            MyPageFragment.this.getString(R.string.action_menu_tap), event);
                    MyPageFragment.this.pushFragment(new ProfileSettingsFragment());
                }
            } else {
                event = new TrackingEvent();
                event.actionValue = MyPageFragment.this
                        .getString(R.string.action_value_hmenu_my_user);
                new AnalyticsTracker(MyPageFragment.this.getContext()).trackAction(
                        MyPageFragment.this.getString(R.string.action_menu_tap), event);
                MyPageFragment.this.pushFragment(new ProfileSettingsFragment());
            }
        }
    };

    /**
     * Used for the reload after request 101; each outcome clears loginRedirectPending and hides
     * the progress that onActivityResult showed, checking the activity first because the fragment
     * may be detached by then.
     */
    public ApiCallback userInfoCallback = new ApiCallback() {
        @Override
        public void onFailure(String message) {
            w.W();
            MyPageFragment.this.loginRedirectPending = false;
            if (MyPageFragment.this.getActivity() != null) {
                ((ModalActivity)MyPageFragment.this.getActivity()).setProgressVisible(false);
            }
        }

        @Override
        public void onError(int code) {
            w.W();
            MyPageFragment.this.loginRedirectPending = false;
            if (MyPageFragment.this.getActivity() != null) {
                ((ModalActivity)MyPageFragment.this.getActivity()).setProgressVisible(false);
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            MyPageFragment.this.loginRedirectPending = false;
            if (MyPageFragment.this.getActivity() != null) {
                ((ModalActivity)MyPageFragment.this.getActivity()).setProgressVisible(false);
            }

            // The name is written before the context check, so it is set even when the icon step
            // is skipped.
            Account account = new Account(response);
            MyPageFragment.this.userNameText.setText(account.nickName);
            MyPageFragment.this.userNameText.setContentDescription(account.nickName);

            Context context = MyPageFragment.this.getContext();
            // Left before the reply came: there is no icon to load.
            if (context == null) {
                return;
            }
            String defaultUserIconPath = PreferenceManager.getDefaultSharedPreferences(MyPageFragment.this.getContext()).getString("defaultUserIconPath", "");
            // A null or empty stored path becomes the empty string; any other path is passed on
            // unchanged, e.g. a saved file path goes to decodeBitmap as it is.
            Bitmap defaultBitmap = ImageLoader.decodeBitmap(MyPageFragment.this.getContext(),
                    defaultUserIconPath != null && !defaultUserIconPath.equals("") ? defaultUserIconPath : "",
                    -1, FileCacheUtil.CacheFileType.DEFAULT_USER_ICON);
            // The decoded default icon, wrapped in a BitmapDrawable, goes in with the target view
            // and an AvatarImageCallback that hides userImageLoading once a non-null bitmap
            // arrives.
            ImageLoader.loadImage(context, account.userIconImage,
                    new BitmapDrawable(MyPageFragment.this.getContext().getResources(), defaultBitmap),
                    MyPageFragment.this.userImageView, null, -1, -1,
                    new AvatarImageCallback(MyPageFragment.this, userImageView, userImageLoading),
                    true, account.isIconImageSet());
        }
    };

    public void onResume() {
        Context context = this.getContext();
        PageTracker.trackPage(
                new AnalyticsTracker(context),
                this.getActivity(),
                this.getString(
                        R.string.page_name_my_page,
                        this.getString(R.string.adobe_country_code)
                )
        );
        super.onResume();

        // Cached data is bound immediately; otherwise AccountApi loads the member and the binder
        // is handed over through AccountFetchCallback. On either path UserInfoBinder binds nothing
        // while loginRedirectPending is set.
        AccountApi accountApi = new AccountApi(this.getActivity());
        UserInfoBinder userInfoBinder = new UserInfoBinder(this);
        Account account = accountApi.getCachedMember();
        if (account != null) {
            userInfoBinder.bindUserInfo(account);
        } else {
            accountApi.load(new AccountFetchCallback(accountApi,
                    userInfoBinder), false);
        }
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // These fields are null until onCreateView has run.
        this.userSettingButton.setOnClickListener(this.userMenuClickListener);
        this.favoriteButton.setOnClickListener(this.closeClickListener);

        Button purchaseHistoryButton = this.purchaseHistoryButton;
        // Each URL is built once per view creation and fixed inside its WebLinkClickListener; this
        // one reads its strings from MujiApplication.instance rather than from the fragment's
        // context.
        String url = UrlBuilder.buildTrackedUrl(
                MujiApplication.instance.getString(R.string.url_corporate_domain),
                MujiApplication.instance.getString(R.string.web_url_purchase_history), true);
        purchaseHistoryButton.setOnClickListener(new WebLinkClickListener(this, url));

        Button reservationHistoryButton = this.reservationHistoryButton;
        url = UrlBuilder.buildTrackedUrl(
                this.getContext().getString(R.string.url_corporate_domain),
                this.getContext().getString(R.string.web_url_order_history), true);
        reservationHistoryButton.setOnClickListener(new WebLinkClickListener(this, url));

        Button mileageHistoryButton = this.mileageHistoryButton;
        url = UrlBuilder.buildTrackedUrl(
                this.getContext().getString(R.string.url_corporate_domain),
                this.getContext().getString(R.string.web_url_mileage_history), true);
        mileageHistoryButton.setOnClickListener(new WebLinkClickListener(this, url));

        Button followListButton = this.followListButton;
        url = UrlBuilder.buildTrackedUrl(
                this.getContext().getString(R.string.url_corporate_domain),
                this.getContext().getString(R.string.web_url_following_shop), true);
        followListButton.setOnClickListener(new WebLinkClickListener(this, url));
    }

    @Override
    public void onScreenShown() {
        this.initToolbar();
        this.setToolbarTitle(this.getString(R.string.my_page_title),
                this.getString(R.string.accessibility_my_page_title));
        this.showToolbar();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the account change page: reload the account
        if (requestCode == 101) {
            // The result code is not checked, so the account is reloaded however the web page was
            // left. The host is cast to ModalActivity to show progress, which userInfoCallback
            // hides again.
            if (this.getActivity() != null) {
                ((ModalActivity)this.getActivity()).setProgressVisible(true);
            }

            AccountApi accountApi = new AccountApi(this.getContext());
            accountApi.load(this.userInfoCallback, false);
        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Each view is looked up once here and kept in a field for the click listeners and the two
        // binding paths.
        View view = inflater.inflate(R.layout.my_page_fragment, container, false);
        this.userNameText = (TextView) view.findViewById(R.id.user_name);
        this.userImageView = (ImageView) view.findViewById(R.id.user_image_view);
        this.userImageLoading = (ProgressBar) view.findViewById(R.id.user_image_loading);
        this.userSettingButton = (AppCompatButton) view
                .findViewById(R.id.user_setting_button);
        this.favoriteButton = (AppCompatButton) view
                .findViewById(R.id.favorite_button);
        this.purchaseHistoryButton = (AppCompatButton) view.findViewById(R.id.purchase_history_button);
        this.reservationHistoryButton = (AppCompatButton) view
                .findViewById(R.id.reservation_history_button);
        this.mileageHistoryButton = (AppCompatButton) view
                .findViewById(R.id.mileage_history_button);
        this.followListButton = (AppCompatButton) view
                .findViewById(R.id.follow_list_button);
        return view;
    }
}
