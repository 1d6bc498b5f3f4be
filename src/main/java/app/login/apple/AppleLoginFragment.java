/*
 * Lets the user link an Apple account: a tap on the login button builds an Apple sign-in
 * authorization URL and opens it in WebViewActivity for a result. Before the web view opens, a
 * newly built state value is saved in default shared preferences under "appleState" and sent as
 * the state parameter. When the web view returns result code 1004, its id_token goes to
 * SnsLinkRequest with "apple", and AppleLoginResultHandler turns the outcome into a dialog. The
 * dialog's request code then decides in onConfirmed whether the help page opens or the host
 * activity finishes.
 */
package app.login.apple;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.NeutralButtonDialogFragment;
import app.url.UrlBuilder;

import common.support.text.builder.LicenseTextBuilder;

import app.api.SnsLinkRequest;
import app.api.ApiCallback;
import app.ui.SafeClickListener;
import app.barcode.BarcodeDetailFragment;
import app.util.AnalyticsTracker;
import app.common.AppEnvironment;

import java.security.SecureRandom;
import java.util.Random;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class AppleLoginFragment extends Fragment implements ConfirmDialogFragment.ConfirmListener,
        NeutralButtonDialogFragment.NeutralButtonListener {
    public ConstraintLayout loginButton;
    public ProgressBar progressBar;
    /**
     * Request codes given to the dialogs and read back in onConfirmed: confirming
     * RC_CONFIRM_SIGN_IN finishes the activity, RC_ALREADY_CONNECT opens the help page, and
     * RC_ERROR_SIGN_IN does nothing more.
     */
    private static final int RC_CONFIRM_SIGN_IN = 1;
    private static final int RC_ERROR_SIGN_IN = 2;
    private static final int RC_ALREADY_CONNECT = 3;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_apple_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.apple_login_loading);
        loginButton = view.findViewById(R.id.login_button);
        // Each tap rebuilds the whole request, so every attempt sends and stores a new state
        // value.
        loginButton.setOnClickListener(new SafeClickListener() {
            public void onClick(View v) {
                String requestUrl = getString(R.string.third_party_web_url_apple_sign_in);
                AppEnvironment environment = AppEnvironment.CURRENT;
                String flavor = environment.getFlavor();
                // Any flavor other than "production", a null flavor included, switches to the
                // development sign-in URL.
                if (!"production".equals(flavor)) {
                    requestUrl = getString(R.string.web_url_sign_in_apple_develop);
                }
                Bundle param = new Bundle();
                param.putString("client_id", getString(R.string.apple_client_id));
                param.putString("redirect_uri", UrlBuilder.buildTrackedUrl(getString(R.string.url_corporate_domain), getString(R.string.web_url_sign_in_apple), true));
                // In Sign in with Apple, "code id_token" asks for both an authorization code and
                // an ID token. "form_post" has Apple post them to redirect_uri rather than add
                // them to the URL.
                param.putString("response_type", "code id_token");
                param.putString("scope", "name email");
                param.putString("response_mode", "form_post");

                // Draws 16 letters with SecureRandom from the 26 lowercase letters and then
                // uppercases them. For example, indexes 0, 25 and 2 give "AZC" as the first three
                // characters; nextInt(26) returns 0 to 25, so the index stays inside the array.
                char[] charset = "abcdefghijklmnopqrstuvwxyz".toCharArray();
                StringBuilder randomCode = new StringBuilder(16);
                Random random = new SecureRandom();
                for(int i = 0; i < 16; i++) {
                    char ch = charset[random.nextInt(charset.length)];
                    randomCode.append(ch);
                }
                String random_string = randomCode.toString().toUpperCase();

                StringBuilder state = new StringBuilder();
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // A missing key gives "", and a stored null is also turned into "", so buildState
                // always gets a non-null barcode number.
                String barcodeNo = sharedPreferences.getString("barcodeNo", "");
                if (barcodeNo == null || barcodeNo.equals("")) {
                    barcodeNo = "";
                }
                String appleState = LicenseTextBuilder.buildState(state, barcodeNo, random_string);
                // commit() writes synchronously, so "appleState" is stored before the web view
                // opens.
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putString("appleState",appleState);
                editor.commit();
                param.putString("state", appleState);

                String requestUrlString = UrlBuilder.resolveUrl(requestUrl, param);
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("WEB_VIEW_URL", requestUrlString);
                intent.putExtra("fragmentClass", BarcodeDetailFragment.class);
                startActivityForResult(intent,1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1004 is handled, and the request code is not checked; any other result
        // leaves the screen as it is. The spinner shown here is hidden by every
        // AppleLoginResultHandler callback.
        if(resultCode == 1004) {
            String token = data.getStringExtra("id_token");
            progressBar.setVisibility(View.VISIBLE);
            new SnsLinkRequest(getActivity()).request(new AppleLoginResultHandler(), "apple", token);
        }
    }

    @Override
    public void onResume() {
        AnalyticsTracker tracker = new AnalyticsTracker(getContext());
        c.c.a.a.PageTracker.trackPage(tracker, getActivity(),  this.getString(R.string.page_name_link_apple, getString(R.string.adobe_country_code)));
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title belongs to the host activity's action bar, so that activity's layout must
        // contain actionbar_main_title or findViewById returns null here.
        TextView actionTitle = getActivity().findViewById(R.id.actionbar_main_title);
        actionTitle.setText(R.string.apple_login_link_title);
        actionTitle.setContentDescription(getString(R.string.accessibility_apple_login_link_title));
    }

    public static void showDialog(AppleLoginFragment fragment, String title, String message, int requestCode) {
        NeutralButtonDialogFragment dialog = NeutralButtonDialogFragment.newInstance(fragment, requestCode, null, title, message, false);
        dialog.showDialog(fragment.getFragmentManager());
    }

    @Override
    public void onConfirmed(int requestCode, int responseCode) {
        // RC_ERROR_SIGN_IN matches neither branch, so confirming the error dialog takes no further
        // action.
        if(requestCode == RC_ALREADY_CONNECT)
        {
            String url = UrlBuilder.buildTrackedUrl(MujiApplication.appContext.getString(R.string.url_consumer_service_domain), MujiApplication.appContext.getString(R.string.web_url_show_help), false);
            Intent intent = WebViewActivity.createWebViewIntent(this.getContext(), url, null, null);
            getContext().startActivity(intent);
        } else if(requestCode == RC_CONFIRM_SIGN_IN){
            getActivity().finish();
        }
    }

    @Override
    public void onNeutralClick(int requestCode) {

    }

    /**
     * An inner class rather than a static one, so its callbacks can reach the fragment's
     * progressBar, getString and getFragmentManager; each callback hides the spinner before it
     * shows a dialog.
     */
    public class AppleLoginResultHandler implements ApiCallback {

        @Override
        public void onFailure(String failureMessage) {
            progressBar.setVisibility(View.GONE);
            showDialog(AppleLoginFragment.this, getString(R.string.recovery_settings_error), getString(R.string.link_error_description), RC_ERROR_SIGN_IN);
        }

        @Override
        public void onSuccess(JSONObject response) {
            progressBar.setVisibility(View.GONE);
            showDialog(AppleLoginFragment.this, null, getString(R.string.recovery_settings_success), RC_CONFIRM_SIGN_IN);
        }

        @Override
        public void onError(int responseCode) {
            progressBar.setVisibility(View.GONE);
            // Code 201 gets the settings_connect_already dialog with RC_ALREADY_CONNECT, and
            // confirming that dialog opens the help page; any other code gets the same error
            // dialog as onFailure.
            if(responseCode == 201) {
                NeutralButtonDialogFragment dialog = NeutralButtonDialogFragment.newInstance(AppleLoginFragment.this, RC_ALREADY_CONNECT, getString(R.string.settings_connect_already_show_help), null, getString(R.string.settings_connect_already), true);
                dialog.showDialog(getFragmentManager());
            }else {
                showDialog(AppleLoginFragment.this, getString(R.string.recovery_settings_error), getString(R.string.link_error_description), RC_ERROR_SIGN_IN);
            }
        }
    }
}
