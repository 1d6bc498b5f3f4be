/*
 * Runs the app settings screen: two push-notification switches, a language entry and an account
 * deletion entry. onCreate builds the push settings client, the gift-list presenter and the member
 * session, creates a PinpointManager and requests an FCM token when none exists, and starts a
 * Pinpoint session that onDestroy stops. Once the view exists, the push settings are fetched.
 * Toggling a switch writes its flag and registers the settings. A successful registration saves
 * them, copies both flags into default SharedPreferences, loads the member and then the gift list,
 * and finally updates the Pinpoint endpoint profile.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.regions.Regions;
import com.google.firebase.messaging.FirebaseMessaging;

import app.base.BaseFragment;
import app.util.AnalyticsTracker;
import app.analytics.pinpoint.OptOutProvider;
import app.analytics.pinpoint.PinpointProfileBuilder;
import app.api.AccountApi;
import app.api.ApiCallback;
import app.member.core.lib.api.CouponListPresenter;
import app.api.push.PushSettingsClient;
import app.loyalty.model.Account;
import app.loyalty.model.Gift;
import app.loyalty.model.push.PushSettings;
import app.loyalty.model.tracking.TrackingEvent;

import b.y.w;

import c.c.a.a.PageTracker;

import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * プッシュ通知の許諾に関して。
 */
public class AppSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
	public SwitchCompat remindSwitch;
	public SwitchCompat campaignSwitch;
	public ConstraintLayout languageArea;
	public View languageBottomLine;
	public ConstraintLayout deleteAccountArea;
	public CouponListPresenter giftListPresenter;
	public PushSettingsClient pushSettingsStore;
	public AccountApi memberSession;
	/**
	 * Null until the fetch callback runs; onCheckedChanged ignores switch events while it is null,
	 * and refreshSwitches replaces null with defaults.
	 */
	public PushSettings pushSettings;
	/**
	 * True from onCreateView until the first fetch outcome; switch changes made while it is true
	 * update pushSettings but are not registered.
	 */
	public boolean loading;
	/**
	 * Set to true only around revertSwitch, so the setChecked calls it makes reach
	 * onCheckedChanged without registering again.
	 */
	public boolean registering;
	/**
	 * Id of the switch toggled last; revertSwitch flips this one back after a failed registration.
	 */
	public int lastCheckedSwitchId;

	/**
	 * Filled by memberCallback and giftListCallback and passed to the Pinpoint profile; either may
	 * be null.
	 */
	public List<Gift> giftList;
	public Account memberInfo;
	public PinpointManager pinpointManager;

	/**
	 * An empty intent sent with the UN_SET result in onCreate.
	 */
	public Intent resultIntent;

	/**
	 * プッシュ通知設定取得コールバック
	 */
	public ApiCallback pushFetchCallback = new ApiCallback() {
		@Override
		public void onSuccess(JSONObject json) {
			w.W();
			pushSettings = new PushSettings(json);
			pushSettingsStore.savePushSettings(pushSettings);
			// loading is cleared only after the switches are set, so the setChecked calls inside
			// refreshSwitches do not register.
			refreshSwitches();
			loading = false;
		}

		@Override
		public void onError(int errorCode) {
			w.W();
			// Errors and failures fall back to the cached settings. If nothing is cached these are
			// null, and refreshSwitches then uses "0" for both flags.
			pushSettings = pushSettingsStore.getCachedPushSettings();
			refreshSwitches();
			loading = false;
		}

		@Override
		public void onFailure(String errorMessage) {
			w.W();
			pushSettings = pushSettingsStore.getCachedPushSettings();
			refreshSwitches();
			loading = false;
		}
	};

	/**
	 * プッシュ通知レジスタコールバック
	 */
	public ApiCallback pushRegisterCallback = new ApiCallback() {
		@Override
		public void onSuccess(JSONObject response) {
			w.W();
			registering = false;
			// Success starts a chain: save locally, mirror both flags into default
			// SharedPreferences, fetch the member, load the gift list, then syncPushSettings sends
			// the profile to Pinpoint.
			pushSettingsStore.savePushSettings(pushSettings);

			// Store into the shared (the application's context: the screen may have been left)
			Context context = MujiApplication.appContext;

			// Each flag is stored as its "0" or "1" string under its own key. commit writes
			// synchronously, so the values are on disk before the member load starts.
			String remindPush;
			{
				remindPush = pushSettings.remindPush;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("remindPush", remindPush);
				editor.commit();
			}

			String campaignPush;
			{
				campaignPush = pushSettings.campaignPush;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("campaignPush", campaignPush);
				editor.commit();
			}

			// 会員情報を取得してから Pinpoint のエンドポイントを更新する
			memberSession.load(memberCallback, false);
		}

		@Override
		public void onError(int errorCode) {
			w.W();

			// スイッチを元に戻す間は登録を抑止する
			registering = true;
			revertSwitch(AppSettingsFragment.this);
			registering = false;

			// A screen already left has nowhere to show it.
			if (isAdded()) {
				showErrorDialog(getString(R.string.regist_error), getString(R.string.regist_error_description));
			}
		}

		@Override
		public void onFailure(String errorMessage) {
			w.W();
			// スイッチを元に戻す間は登録を抑止する
			registering = true;
			revertSwitch(AppSettingsFragment.this);
			registering = false;

			if (isAdded()) {
				showErrorDialog(getString(R.string.regist_error), getString(R.string.regist_error_description));
			}
		}
	};

	public ApiCallback memberCallback = new ApiCallback() {
		@Override
		public void onSuccess(JSONObject response) {
			// memberInfo is set before the gift load, so syncPushSettings sees the member from
			// this round.
			memberInfo = new Account(response);
			giftListPresenter.load(true);
		}

		@Override
		public void onError(int errorCode) {
			// Every member outcome continues to gift list loading. Failures fall back to the cached
			// member, which may be null.
			memberInfo = memberSession.getCachedMember();
			giftListPresenter.load(true);
		}

		@Override
		public void onFailure(String errorMessage) {
			memberInfo = memberSession.getCachedMember();
			giftListPresenter.load(true);
		}
	};

	public CouponListPresenter.Callback giftListCallback = new CouponListPresenter.Callback() {
		@Override
		public void onSuccess(List<Gift> gifts) {
			w.W();
			giftList = gifts;
			// End of the chain: the profile is built from whatever memberInfo and giftList hold at
			// this point.
			syncPushSettings(AppSettingsFragment.this);
		}

		@Override
		public void onError(int errorCode) {
			w.W();
			// Without the gift list the profile is still synced, with null in their place.
			giftList = null;
			syncPushSettings(AppSettingsFragment.this);
		}

		@Override
		public void onFailure(String errorMessage) {
			w.W();
			giftList = null;
			syncPushSettings(AppSettingsFragment.this);
		}
	};

	/**
	 * Sends the member, the gifts and both flags as booleans that are true when the flag is not
	 * "1", the same as the switch state. Example: remindPush "1" passes false. Without a
	 * PinpointManager no profile is sent. pushSettings must be non-null here.
	 */
	public static void syncPushSettings(AppSettingsFragment fragment) {

		if (null != fragment.pinpointManager) {
			new PinpointProfileBuilder().buildEndpointProfile(MujiApplication.appContext, fragment.pinpointManager, fragment.memberInfo, fragment.giftList, !fragment.pushSettings.remindPush.equals("1"), !fragment.pushSettings.campaignPush.equals("1")
			);
		} else {
			final String message = MujiApplication.appContext.getString(R.string.network_error);
			w.W();
		}
	}

	/**
	 * Flips the recorded switch back. Callers set registering first because setChecked fires
	 * onCheckedChanged, which rewrites the flag from the restored state and then skips
	 * registration.
	 */
	public static void revertSwitch(AppSettingsFragment fragment) {
		switch (fragment.lastCheckedSwitchId) {
		case R.id.remind_notification_switch:
			if (fragment.remindSwitch.isChecked()) {
				fragment.remindSwitch.setChecked(false);
			} else {
				fragment.remindSwitch.setChecked(true);
			}
			break;

		case R.id.campaign_notification_switch:
			if (fragment.campaignSwitch.isChecked()) {
				fragment.campaignSwitch.setChecked(false);
			} else {
				fragment.campaignSwitch.setChecked(true);
			}
			break;
		}
	}

	/**
	 * プッシュ通知設定をスイッチに反映する。
	 */
	public void refreshSwitches() {
		// 何かあった時だけ NULL となる
		if (pushSettings == null) {
			// With no settings known, both flags become "0", so both switches show as checked.
			pushSettings = new PushSettings();
			pushSettings.remindPush = "0";
			pushSettings.campaignPush = "0";
		}
		// A switch is on for any value other than "1" and off for "1".
		remindSwitch.setChecked(!pushSettings.remindPush.equals("1"));
		campaignSwitch.setChecked(!pushSettings.campaignPush.equals("1"));
	}

	/**
	 * 押下時の処理。
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Before the fetch there are no settings to change; its callback sets both switches.
		if (pushSettings == null) {
			return;
		}
		switch (buttonView.getId()) {
		case R.id.remind_notification_switch:
			w.W();
			lastCheckedSwitchId = R.id.remind_notification_switch;
			// Checked stores "0" and unchecked stores "1", the inverse of what refreshSwitches
			// reads.
			pushSettings.remindPush = !isChecked ? "1" : "0";
			// During the first fetch or a revert, the new flag stays in pushSettings but is not
			// sent.
			if (loading || registering) {
				return;
			}
			break;

		case R.id.campaign_notification_switch:
			w.W();
			lastCheckedSwitchId = R.id.campaign_notification_switch;
			pushSettings.campaignPush = !isChecked ? "1" : "0";
			if (loading || registering) {
				return;
			}
			break;
		// 関係ない ID が来た場合は何もしない
		default:
			return;
		}

		// The whole settings object is registered, both flags and not just the changed one; the
		// outcome goes to pushRegisterCallback.
		pushSettingsStore.registerPushSettings(pushRegisterCallback, pushSettings);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resultIntent = new Intent();
		// The host activity reports UN_SET unless a later setResult replaces it.
		this.getActivity().setResult(MainActivity.SettingResult.UN_SET.getResult(), resultIntent);

		pushSettingsStore = new PushSettingsClient(getContext());
		giftListPresenter = new CouponListPresenter(getContext());
		// Assigned before any gift load, so results reach giftListCallback.
		giftListPresenter.callback = giftListCallback;

		memberSession = new AccountApi(getContext());

		new Thread(
				new Runnable() {
					public void run() {
						Regions cognitoRegion = Regions.fromName(getString(R.string.pinpoint_regions));
						CognitoCachingCredentialsProvider credentialsProvider =
								new CognitoCachingCredentialsProvider(
										AppSettingsFragment.this.getContext(),
										AppSettingsFragment.this.getContext().getString(R.string.pinpoint_pool_id),
										cognitoRegion);
					}
				})
				.start();

		// Pinpointにプッシュ通知設定を格納する。
		Context context = getContext();
		// Creation happens only when this instance has no manager yet. AWSMobileClient reports its
		// initialization to AwsAuthCallback, and the FCM token request is started only after the
		// manager exists, because FcmTokenListener registers the token with it.
		if (pinpointManager == null) {
			// Initialize the SDK using the Tokens provider
			AWSConfiguration awsConfig = new AWSConfiguration(context);
			AWSMobileClient.getInstance().initialize(context, awsConfig, new AwsAuthCallback(this));

			PinpointConfiguration pinpointConfig =
					new PinpointConfiguration(
							context,
							AWSMobileClient.getInstance(),
							awsConfig);
			// OptOutProvider is registered as Pinpoint's app-level opt-out source.
			pinpointConfig.withAppLevelOptOutProvider(new OptOutProvider(getContext()));
			// The two w.tracePinpoint calls bracket construction of the PinpointManager.
			w.tracePinpointStart(getContext());
			pinpointManager = new PinpointManager(pinpointConfig);
			w.tracePinpointEnd(getContext());

			// Obtain the FCM registration token
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new FcmTokenListener(this));
		}

		// A session starts each time the fragment is created; onDestroy stops it, keeping the two
		// paired.
		pinpointManager.getSessionClient().startSession();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pinpointManager.getSessionClient().stopSession();
	}

	@Override
	public void onResume() {
		// ページトラッキング イベント送信
		{
			Context context = getContext();
			PageTracker.trackPage(
					new AnalyticsTracker(context), getActivity(),
					getString(R.string.page_name_app_settings, getString(R.string.adobe_country_code))
			);
		}
		super.onResume();
	}

	@Override
	public void onScreenShown() {
		initToolbar();
		// The second string is the title read by accessibility services.
		setToolbarTitle(this.getString(R.string.app_settings_title), this.getString(R.string.accessibility_app_settings_title));
		showToolbar();
	}

	/**
	 * フラグメントに表示するビューを作成する。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_settings_fragment, container, false);

		this.remindSwitch = (SwitchCompat)view.findViewById(R.id.remind_notification_switch);
		this.campaignSwitch = (SwitchCompat)view.findViewById(R.id.campaign_notification_switch);
		this.languageBottomLine = view.findViewById(R.id.lang_area_bottom_line);
		this.languageArea = view.findViewById(R.id.lang_area);
		this.deleteAccountArea = view.findViewById(R.id.delete_account_area);

		// 対応してる言語が 1つの場合は 言語切替画面を出さない
		if (w.getLangSettingMap(this.getContext()).size() == 1) {
			this.languageArea.setVisibility(View.GONE);
			this.languageBottomLine.setVisibility(View.GONE);
		}

		// loading stays true until pushFetchCallback finishes, so switch events before then are
		// not registered.
		loading = true;
		registering = false;

		// The back button belongs to the host activity's layout, so it is looked up through
		// getActivity().
		this.getActivity().findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		return view;
	}

	/**
	 * フラグメントを表示する。
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Listeners are attached before fetchPushSettings, so the setChecked calls from the fetch
		// callback pass through onCheckedChanged, where loading blocks registration.
		remindSwitch.setOnCheckedChangeListener(this);
		campaignSwitch.setOnCheckedChangeListener(this);
		languageArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new LangSettingsFragment();
				AppSettingsFragment.this.pushFragment(fragment);
			}
		});

		// アカウントの削除
		this.deleteAccountArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// アカウントの削除 - アカウントの削除画面へ
				{
					TrackingEvent event = new TrackingEvent();
					event.actionValue = AppSettingsFragment.this.getString(R.string.action_value_hmenu_setting_delete_01);
					new AnalyticsTracker(getContext()).trackAction(AppSettingsFragment.this.getString(R.string.action_menu_tap), event);
				}
				// アカウント削除のためフラグメントを切り替えるだけ
				Fragment fragment = new AccountDeleteFragment();
				AppSettingsFragment.this.pushFragment(fragment);
			}
		});

		// The fetch comes last, once views and listeners are ready; its callback performs the
		// first refreshSwitches.
		pushSettingsStore.fetchPushSettings(pushFetchCallback);
	}
}
