/*
 * Settings screen that shows the member ID and one button each for linking Google (type 7) and
 * Apple (type 8). onStart loads the account through AccountApi, and on success stores
 * linkedAccount and restyles both buttons. A linked button then opens the unlink dialog through
 * LinkButtonClickListener, and an unlinked one opens the provider's login activity. A confirmed
 * unlink sends an SnsLinkRequest whose UnlinkCallback reloads the account, resets that button and
 * shows a success dialog. rootView, apiClient and linkedAccount are shared by the view setup, the
 * lifecycle methods and these callbacks.
 */
package app.coupon.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.api.AccountApi;
import app.api.ApiCallback;
import app.api.SnsLinkRequest;
import app.base.BaseFragment;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.loyalty.model.Account;
import app.ui.dialog.AlreadyConnectedDialogFragment;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.TwoButtonDialogFragment;
import app.url.UrlBuilder;
import app.util.constant.RequestCode;
import app.web.WebPageFragment;

import net.velnebex.passport.android.common.MujiApplication;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * 連携解除画面クラス。
 */
public class LinkInformationFragment extends BaseFragment
    implements TwoButtonDialogFragment.ConfirmDialogListener,
    AlreadyConnectedDialogFragment.AlreadyConnectedListener {

  /**
   * Set in onCreateView, and findLinkButton searches it, so the buttons can only be updated once
   * the view exists.
   */
  public View rootView;

  /**
   * Replaced on every loadAccountInfo call, so onStop cancels only the most recent load.
   */
  public AccountApi apiClient;

  /**
   * Stays null until the first successful account load, and onPositiveClicked ignores unlink
   * confirmations until then.
   */
  public Account linkedAccount;

  /**
   * ヘルプ押下時のリスナーメソッド.
   *
   * @param requestCode リクエストコード
   */
  @Override
  public void onHelpClicked(int requestCode) {
    // ヘルプ用画面に遷移
    final String helpPath = UrlBuilder.buildTrackedUrl(
        MujiApplication.instance.getString(R.string.url_consumer_service_domain),
        MujiApplication.instance.getString(R.string.web_url_show_help), false);
    // Opens the help URL in WebPageFragment with its title hidden.
    final Bundle options = new Bundle();
    options.putString("url", helpPath);
    options.putBoolean("noTitle", true);
    pushFragment(WebPageFragment.class, options);
  }

  /**
   * The category is the dialog code that LinkButtonClickListener.getUnlinkDialogCode chose: the
   * Google and Apple unlink codes map to login types 7 and 8.
   */
  @Override
  public void onPositiveClicked(int category, int tag, Bundle b) {
    if (RequestCode.UNLINK_DIALOG_GOOGLE.getCode() == category) {
      if (linkedAccount == null) {
        return;
      }
      // GoogleID解除(連携解除)
      setProgressVisible(true);

      // The progress view shown just before this stays visible until UnlinkCallback hides it on
      // success, error or failure.
      SnsLinkRequest unlinkRequest = new SnsLinkRequest(
          getActivity());
      unlinkRequest.request(new UnlinkCallback(7),
          "google", "");
    } else if (RequestCode.UNLINK_DIALOG_APPLE.getCode() == category) {
      if (linkedAccount == null) {
        return;
      }
      // AppleID解除(連携解除)
      setProgressVisible(true);
      SnsLinkRequest unlinkRequest = new SnsLinkRequest(
          getActivity());
      unlinkRequest.request(new UnlinkCallback(8),
          "apple", "");
    }
  }

  /**
   * Cancelling the dialog leaves the link state as it is.
   */
  @Override
  public void onNegativeClicked(int category, int tag, Bundle b) {

  }

  @Override
  public void onNeutralClicked(int id) {

  }

  /**
   * Static form of setProgressVisible, called from the delayed Runnable in UnlinkCallback.
   */
  public static void toggleProgress(LinkInformationFragment fragment, boolean visible) {
    fragment.setProgressVisible(visible);
  }

  /**
   * Inner class, so it reaches the fragment's views and methods; loginType chooses which button is
   * reset and which request name is returned.
   */
  public class UnlinkCallback implements ApiCallback {
    // 7: Google, 8: Apple
    public int loginType;

    public UnlinkCallback(int loginType) {
      this.loginType = loginType;
    }

    @Override
    public void onSuccess(JSONObject json) {
      getProviderRequestName();
      b.y.w.W();
      if (loginType == 1) {
        logout();
      }

      // The reload runs asynchronously, so the button is set to unlinked at once instead of
      // waiting for the new account data.
      loadAccountInfo();
      updateLinkButton(loginType, false);
      // After 100 ms the progress view is hidden and the success dialog shown.
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          toggleProgress(LinkInformationFragment.this, false);
          // A screen left meanwhile has nowhere to show it.
          if (getActivity() == null) {
            return;
          }
          ConfirmDialogFragment.newInstance(
              LinkInformationFragment.this,
              0,
              getString(R.string.recovery_settings_unlink_success))
              .showDialog(getFragmentManager());
        }
      }, 100);
    }

    @Override
    public void onError(final int statusCode) {
      // Error and failure are handled the same way: hide the progress view and show the generic
      // API failure message.
      setProgressVisible(false);
      getProviderRequestName();
      b.y.w.W();
      showErrorMessage(getString(R.string.api_error_message_failed));
    }

    @Override
    public void onFailure(String message) {
      setProgressVisible(false);
      getProviderRequestName();
      b.y.w.W();
      showErrorMessage(getString(R.string.api_error_message_failed));
    }

    /**
     * Returns the request name of UNLINK_DIALOG_GOOGLE for type 7 and of UNLINK_DIALOG_APPLE for
     * type 8, and an empty string for any other type.
     */
    public final String getProviderRequestName() {
      RequestCode requestCode = null;
      if (7 == loginType) {
        requestCode = RequestCode.UNLINK_DIALOG_GOOGLE;
      } else if (8 == loginType) {
        requestCode = RequestCode.UNLINK_DIALOG_APPLE;
      } else {
        return "";
      }

      return requestCode.getRequestName();
    }

  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    this.rootView = inflater.inflate(R.layout.settings, container, false);
    // 会員ID表示
    SharedPreferences shardPref =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    String barcodeNo = shardPref.getString("barcodeNo", "");
    // The text set on memberId is never null, and with no stored number it is empty.
    if (barcodeNo == null || barcodeNo.equals("")) {
      barcodeNo = "";
    }
    TextView memberId = (TextView) rootView
        .findViewById(R.id.mujiPassportId);
    memberId.setText(barcodeNo);
    // The content description is built from the same number through AppUtils.getSpokenText.
    memberId.setContentDescription(AppUtils
        .getSpokenText(getContext(), barcodeNo));
    // The back button is in the activity's layout, not in rootView, so it is found through the
    // activity.
    Activity activity = getActivity();
    // 戻るボタンにClickListener追加
    activity.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().onBackPressed();
      }
    });
    return this.rootView;
  }

  @Override
  public void onResume() {
    Context context = getContext();
    AnalyticsTracker tracker = new AnalyticsTracker(context);
    String adobeCountryCode = getString(R.string.adobe_country_code);
    String linkFragmentAliasName = getString(R.string.page_name_sign_up_settings,
            adobeCountryCode);
    c.c.a.a.PageTracker.trackPage(tracker, getActivity(), linkFragmentAliasName);
    super.onResume();
  }

  @Override
  public void onScreenShown() {
    initToolbar();

    String title = getString(R.string.link_information_title);
    String accessibilityTitle = getString(R.string.accessibility_link_information_title);
    setToolbarTitle(title, accessibilityTitle);
    showToolbar();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The account reloads on every start, so the buttons match the server state when the screen
    // comes back from a login activity.
    loadAccountInfo();
  }

  @Override
  public void onStop() {
    // Cancels the account load started in onStart.
    apiClient.cancel();
    super.onStop();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    handleLoginResult(requestCode, resultCode, data);
  }

  @Override
  public void onLoginResult(int requestCode, int resultCode, Intent data) {
    handleLoginResult(requestCode, resultCode, data);
  }

  /**
   * Handles only the LOGIN request code: RESULT_OK reloads the account, result code 2 finishes the
   * activity, and other codes do nothing. Both onActivityResult and onLoginResult lead here.
   */
  public final void handleLoginResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RequestCode.LOGIN.getCode()) {
      if (resultCode == Activity.RESULT_OK) {
        data.getStringExtra("type");
        loadAccountInfo();
      } else if (resultCode == 2) {
        getActivity().finish();
      }
    }
  }

  /**
   * On success the JSON becomes linkedAccount and both buttons are restyled; on failure or error
   * linkedAccount and the buttons keep their previous state.
   */
  public final void loadAccountInfo() {
    apiClient = new AccountApi(getActivity());
    apiClient.load(
        new ApiCallback() {

          @Override
          public void onFailure(String message) {
            b.y.w.W();
          }

          @Override
          public void onSuccess(JSONObject json) {
            b.y.w.W();
            linkedAccount = new Account(json);

            updateLinkButton(7,
                    linkedAccount.hasGoogleId());
            updateLinkButton(8,
                    linkedAccount.hasAppleId());
          }

          @Override
          public void onError(final int statusCode) {
            b.y.w.W();
          }
        }, true);
  }

  /**
   * 引数のログインタイプを条件に持っているボタンのViewを取得します。
   */
  public final View findLinkButton(int type) {
    // Any type other than 7 or 8 keeps NO_ID, and then findViewById returns null.
    int resourceId = View.NO_ID;
    if (type == 7) {
      resourceId = R.id.google_login_button;
    } else if (type == 8) {
      resourceId = R.id.apple_login_button;
    }

    View button = rootView.findViewById(resourceId);
    return button;
  }

  /**
   * For example, type 8 with isLinked true gives the Apple button the unlink text, white text and
   * unlink background, and a click opens the Apple unlink dialog. With false it shows the settings
   * text in gray and a click opens AppleLoginActivity.
   */
  public final void updateLinkButton(int type, boolean isLinked) {
    Button button = (Button) findLinkButton(type);

    if (isLinked) {
      button.setText(getString(R.string.unlink_button));
      button.setContentDescription(getString(R.string.accessibility_unlink_button));
      button.setTextColor(getResources().getColor(R.color.white));
      button.setBackground(getResources().getDrawable(R.drawable.unlink_material_button));
    } else {
      button.setText(getString(R.string.settings_button));
      button.setContentDescription(getString(R.string.accessibility_settings_button));
      button.setTextColor(getResources().getColor(R.color.gray500));
      button.setBackground(getResources().getDrawable(R.drawable.setting_material_button));
    }

    // Looks up the same view that was just styled.
    View loginButton = findLinkButton(type);
    if (isLinked) {
      loginButton.setOnClickListener(new LinkButtonClickListener(this, type));
    } else {
      View.OnClickListener listener = null;
      if (type == 7) {
        listener = new GoogleLoginClickListener(this);
      } else if (type == 8) {
        listener = new AppleLoginClickListener(this);
      } else {
        // Types other than 7 and 8 have no login listener, so the click handler is left as it was.
        return;
      }

      loginButton.setOnClickListener(listener);
    }
  }

  /**
   * Does nothing when the fragment has no activity or the activity has no mainProgressView, so it
   * can be called from callbacks that arrive late.
   */
  public final void setProgressVisible(boolean visible) {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    View progressView = activity.findViewById(R.id.mainProgressView);
    if (progressView == null) {
      return;
    }
    progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }
}
