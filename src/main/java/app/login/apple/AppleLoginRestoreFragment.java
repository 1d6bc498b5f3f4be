/*
 * Restores an existing account through Sign in with Apple. The login button opens WebViewActivity
 * on an Apple authorization URL; when that activity returns APPLE_SIGN_IN_RESULT, the id_token
 * goes to AccountApi.restore. RestoreCallback then saves the returned barcode and key, clears web
 * and app data and calls registerUser, whose reply passes through ChainedRestoreCallback to
 * AccountApi.load and FinishRestoreCallback. The last step's success shows the success dialog, and
 * confirming it finishes the activity with RESTORE_APPLE_ACTIVITY_COMPLETE; a failing step hides
 * loadingBar and shows an error dialog that leaves the screen open.
 */
package app.login.apple;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.api.AccountApi;
import app.api.ApiCallback;
import app.api.auth.AuthMethod;
import app.data.AppDataCleaner;
import app.util.AnalyticsTracker;
import app.common.AppEnvironment;
import app.url.UrlBuilder;
import app.ui.dialog.ConfirmDialogFragment;
import app.image.FileCacheUtil;
import app.ui.SafeClickListener;
import app.barcode.BarcodeDetailFragment;

import b.y.w;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class AppleLoginRestoreFragment extends Fragment implements ConfirmDialogFragment.ConfirmListener {

    /*
     Definition
    */
    // Responses - Normal
    private static final int RESTORE_APPLE_ACTIVITY_COMPLETE = 410;
    /**
     * Result code, not request code, that onActivityResult waits for from the web view.
     */
    private static final int APPLE_SIGN_IN_RESULT = 1004;
    /**
     * Request code for the web view activity; onActivityResult does not check it.
     */
    private static final int I_GO_TO_LOGIN_ACTIVITY = 1;
    /**
     * The success dialog: confirming it closes the screen with RESTORE_APPLE_ACTIVITY_COMPLETE.
     */
    private static final int RESTORE_SUCCESS_DIALOG = 1;
    /**
     * Package-private so the chained callbacks can open the same error dialog; confirming it
     * leaves the screen open.
     */
    static final int RESTORE_ERROR_DIALOG = 2;

    /*
     Inner classes
    */
    public class RestoreCallback implements ApiCallback {
        @Override
        public void onError(int errorId) {
            String title = getString(R.string.restore_error);
            String message = getString(R.string.restore_failed_description);
            // These four ids switch to the account-error texts; any other id keeps the generic
            // restore-failure texts.
            if(errorId == 201 ||
                    errorId == 202 ||
                    errorId == 203 ||
                    errorId == 205) {
                title = getString(R.string.restore_failed_account_error);
                message = getString(R.string.restore_failed_account_error_description);
            }
            loadingBar.setVisibility(View.GONE);
            showResultDialog(AppleLoginRestoreFragment.this, title, message, RESTORE_ERROR_DIALOG);
        }

        @Override
        public void onSuccess(JSONObject response) {
            // A reply without the barcode or the key restores nothing, so it is a failure.
            if (!response.has("barcodeNo") || !response.has("app_auth_salt")) {
                onFailure(null);
                return;
            }
            Context context = getContext();
            // Clean up the data
            CookieManager.getInstance().removeAllCookies(null);
            // Cookies and web storage are cleared before the new credentials are saved, so web
            // views start without the previous account's data.
            WebStorage.getInstance().deleteAllData();
            // get and save user information
            try {
                // save barcodeNo
                String barcodeNo = response.getString("barcodeNo");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putString("barcodeNo", barcodeNo);
                editor.commit();

                // save user auth salt
                String salt = response.getString("app_auth_salt");
                editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                // The salt from the reply is stored under app_auth_key, not under its reply name.
                editor.putString("app_auth_key", salt);
                editor.commit();

                // remove saved last auto login date
                editor = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).edit();
                // Writing null for a key removes it from SharedPreferences, so the last auto-login
                // date is gone.
                editor.putString("last_date_auto_login", null);
                editor.commit();

                AnalyticsTracker analyticsTracker = new AnalyticsTracker(getContext());
                // get barcodeNo
                String barcode = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("barcodeNo", "");
                if (barcode == null || barcode.equals("")) {
                    barcode = "";
                }

                // Set user id
                analyticsTracker.setUserId(barcode);
            } catch (JSONException e) {
                // A JSONException skips the remaining saves of this block; the file deletion,
                // cleanup and registration below still run.
                w.W();
                e.getLocalizedMessage();
            }
            // Delete the saved barcode file
            FileCacheUtil.CacheFileType fileType = FileCacheUtil.CacheFileType.BARCODE;
            File file;
            // fileType is fixed to BARCODE, so this test is false and the file is looked up in the
            // files directory, not the cache directory.
            if (!fileType.equals(FileCacheUtil.CacheFileType.BARCODE) && !fileType.equals(FileCacheUtil.CacheFileType.CART)
                    && !fileType.equals(FileCacheUtil.CacheFileType.DEFAULT_USER_ICON)) {
                file = new File(context.getCacheDir(), fileType.toString());
            } else {
                file = new File(context.getFilesDir(), fileType.toString());
            }
            if (file.exists()) {
                file.delete();
            }
            // clear saved check-in shops
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.remove("checkinShops");
            editor.commit();

            // clear timestamp for getGeneralList
            editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.remove("last_date_get_general_list");
            editor.commit();

            AppDataCleaner.clear(getActivity());

            // Run at the end of the chain by FinishRestoreCallback; the dialog it shows is
            // RESTORE_SUCCESS_DIALOG, whose confirmation finishes the activity.
            AccountApi.AuthFinishListener callback = new AccountApi.AuthFinishListener() {
                @Override
                public void onFinish() {
                    showResultDialog(AppleLoginRestoreFragment.this, null, getString(R.string.restore_success), RESTORE_SUCCESS_DIALOG);
                }
            };

            editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putBoolean("userGCM", true);
            editor.commit();

            AccountApi accountApi = new AccountApi(getContext());
            // registerUser's reply goes to ChainedRestoreCallback, which carries this callback and
            // the success listener to the next step; loadingBar stays visible until a later step
            // hides it.
            accountApi.registerUser(true, new ChainedRestoreCallback(this, callback));
        }

        @Override
        public void onFailure(String s) {
            loadingBar.setVisibility(View.GONE);
            showResultDialog(AppleLoginRestoreFragment.this, getString(R.string.restore_error),
                    getString(R.string.restore_failed_description), RESTORE_ERROR_DIALOG);
        }

        /**
         * Gives ChainedRestoreCallback and FinishRestoreCallback, which are separate classes,
         * access to the enclosing fragment.
         */
        AppleLoginRestoreFragment getFragment() { return AppleLoginRestoreFragment.this; }

    }

    /*
     Properties
    */
    public ProgressBar loadingBar;
    public ConstraintLayout loginButton;

    /*
     Life cycle
    */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_apple_login, container ,false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading bar
        loadingBar = view.findViewById(R.id.apple_login_loading);

        // Login button
        loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick(View v) {
                // Get URL expression
                String targetUrl = getString(R.string.third_party_web_url_apple_sign_in);
                // Builds the authorization request; outside the production flavor a development
                // sign-in URL is used instead.
                if (!"production".equals(AppEnvironment.CURRENT.getFlavor())) {
                    targetUrl = getString(R.string.web_url_sign_in_apple_develop);
                }
                Bundle params = new Bundle();
                params.putString("client_id", getString(R.string.apple_client_id));
                String redirectUri = UrlBuilder.buildTrackedUrl(getString(R.string.url_corporate_domain),
                        getString(R.string.web_url_sign_in_apple), true);
                params.putString("redirect_uri", redirectUri);
                params.putString("response_type", "code id_token");
                params.putString("scope", "name email");
                params.putString("response_mode", "form_post");

                // The state is 16 letters drawn with SecureRandom from a to z and uppercased,
                // placed after the stored barcode; e.g. barcode 1234 gives 1234 followed by 16
                // capitals, 20 characters in all, and with no barcode the state is the 16 letters
                // alone.
                final char[] stateChars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
                StringBuilder stateBuilder = new StringBuilder(16);
                final Random random = new SecureRandom();
                int stateLength = 16;
                for (int index = 0; index < stateLength; index++) {
                    char c = stateChars[random.nextInt(stateChars.length)];
                    stateBuilder.append(c);
                }
                String stateAlpha = stateBuilder.toString().toUpperCase();

                StringBuilder stateString = new StringBuilder();
                String barcodeNo = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("barcodeNo", "");
                if (barcodeNo == null || barcodeNo.equals("")) {
                    barcodeNo = "";
                }
                stateString.append(barcodeNo).append(stateAlpha);
                String state = stateString.toString();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                // The same state is saved under appleState before it is sent, so it is on the
                // device when the web flow returns.
                editor.putString("appleState", state);
                editor.commit();
                params.putString("state", state);

                // Build URL
                targetUrl = UrlBuilder.resolveUrl(targetUrl, params);
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("WEB_VIEW_URL", targetUrl);
                intent.putExtra("fragmentClass", BarcodeDetailFragment.class);
                startActivityForResult(intent, I_GO_TO_LOGIN_ACTIVITY);
            }
        });
    }

    @Override
    public void onResume() {
        Context context = getContext();
        // Reports the page name, formatted with the country code string, each time the screen
        // resumes.
        c.c.a.a.PageTracker.trackPage(new AnalyticsTracker(context), getActivity(), getString(R.string.page_name_restore_apple,
                getString(R.string.adobe_country_code)));
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, and data is read without a null check, so the web view
        // has to return an intent carrying id_token; any other result leaves the screen as it is.
        if (resultCode == APPLE_SIGN_IN_RESULT) {
            // Only handle responses from WebView
            String idToken = data.getStringExtra("id_token");
            loadingBar.setVisibility(View.VISIBLE);
            AccountApi api = new AccountApi(getActivity());
            // loadingBar stays visible until a callback in the restore chain hides it.
            api.restore(AuthMethod.APPLE, idToken, "", new RestoreCallback());
        }
    }

    /*
     Response methods
    */

    @Override
    public void onConfirmed(int requestCode, int resultCode) {
        // Only the success dialog acts; the error dialog and unknown codes do nothing, leaving the
        // user on this screen to try again.
        switch (requestCode) {
            case RESTORE_SUCCESS_DIALOG:
                // close this screen with the restore result
                getActivity().setResult(RESTORE_APPLE_ACTIVITY_COMPLETE, new Intent());
                getActivity().finish();
                break;

            case RESTORE_ERROR_DIALOG:
                break;

            default:
                break;

        }
    }

    /*
     Display methods
    */
    public static void showResultDialog(AppleLoginRestoreFragment fragment, String title, String message, int requestCode) {
        // Static so the separate callback classes can call it with the fragment; the request code
        // comes back to onConfirmed.
        ConfirmDialogFragment.newInstance(fragment, requestCode, title, message).showDialog(fragment.getFragmentManager());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set actionbar title
        TextView title = (TextView) getActivity().findViewById(R.id.actionbar_main_title);
        title.setText(R.string.apple_login_restore_title);
        title.setContentDescription(getString(R.string.accessibility_apple_login_restore_title));
    }
}
