/*
 * Restores an existing account from a Google sign-in. The button flow matches the link screen, but
 * the ID token goes to AccountApi.restore with AuthMethod.GOOGLE. RestoreCallback checks the
 * reply, writes the returned barcode and key into the default shared preferences, and clears web
 * storage, a cached file, some preferences and app data. It then turns push on and starts a chain
 * of server calls through RestoreStepCallback and RestoreFinishCallback, which reach this fragment
 * through RestoreCallback.fragment. The chain ends in a success dialog whose confirmation returns
 * RESULT_RESTORED and closes the activity; an error reply at any step shows a restore error dialog
 * that leaves the screen open.
 */
package app.google.login;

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

import androidx.fragment.app.Fragment;

import b.y.w;

import c.c.a.a.PageTracker;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;

import app.data.AppDataCleaner;
import app.api.AccountApi;
import app.api.AccountApi.AuthFinishListener;
import app.api.ApiCallback;
import app.api.auth.AuthMethod;
import app.util.AnalyticsTracker;
import app.ui.dialog.ConfirmDialogFragment;
import app.image.FileCacheUtil;

import java.io.File;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class GoogleRestoreFragment extends Fragment implements ConfirmDialogFragment.ConfirmListener {

    public ProgressBar progressBar;
    public SignInButton signInButton;
    public GoogleSignInClient signInClient;

    // dialog request codes
    static final int SUCCESS_EXIT = 1;
    /**
     * Package-visible so that RestoreStepCallback and RestoreFinishCallback can open error dialogs
     * with the same code; onConfirmed acts only on SUCCESS_EXIT.
     */
    static final int ERROR = 2;

    public GoogleRestoreFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_google_login, container, false);
        return v;
    }

    /**
     * The title view is in the host activity's layout, so it is set once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView titleView = (TextView) getActivity().findViewById(R.id.actionbar_main_title);
        titleView.setText(R.string.google_login_restore_title);
        titleView.setContentDescription(getString(R.string.accessibility_google_login_restore_title));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) view.findViewById(R.id.google_login_loading);

        signInButton = (SignInButton) view.findViewById(R.id.login_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(GoogleRestoreFragment.this.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();
                signInClient = GoogleSignIn.getClient(GoogleRestoreFragment.this.getContext(), gso); // ログアウトなどのために保持.
                Intent signInIntent = signInClient.getSignInIntent();
                // Request code 0 ties this launch to the check in onActivityResult.
                startActivityForResult(signInIntent, 0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            String log = result.getStatus().toString();
            w.W();

            // A screen made again while the sign-in was open has no client of its own yet.
            if (signInClient == null) {
                signInClient = GoogleSignIn.getClient(getContext(), GoogleSignInOptions.DEFAULT_SIGN_IN);
            }
            // Signs out at once so no Google session stays behind, and the next tap asks for an
            // account again.
            signInClient.signOut();

            if (result.isSuccess()) {
                String idToken = result.getSignInAccount().getIdToken();

                progressBar.setVisibility(View.VISIBLE);

                AccountApi request = new AccountApi(getActivity());
                // The progress bar shown above stays on through the whole server chain and is
                // hidden only at its end or on an error.
                request.restore(AuthMethod.GOOGLE, idToken, "", new RestoreCallback());
            } else {
                if (result.getStatus().getStatusCode() != 12501) { // 12501はキャンセル
                    ConfirmDialogFragment.newInstance(this,
                            ERROR,
                            getString(R.string.restore_error),
                            getString(R.string.restore_error_description)).showDialog(getFragmentManager());
                }
            }
        }

    }

    /**
     * Handles the reply to restore and, on success, starts the follow-up server calls.
     */
    public class RestoreCallback implements ApiCallback {

        // RestoreStepCallback / RestoreFinishCallback から参照
        final GoogleRestoreFragment fragment = GoogleRestoreFragment.this;

        @Override
        public void onSuccess(final JSONObject response) {
            // A reply without the barcode or the key restores nothing, so it is a failure.
            if (!response.has("barcodeNo") || !response.has("app_auth_salt")) {
                // onFailure hides the progress bar and shows the generic restore error.
                onFailure(null);
                return;
            }
            // Used for the file deletion that runs after the try block.
            final Context context = getContext();

            // Both keys are there (checked above). The cleanup after the catch runs either way.
            try {
                // セッションクッキー削除, キャッシュクリア
                CookieManager.getInstance().removeAllCookies(null);
                WebStorage.getInstance().deleteAllData();

                SharedPreferences.Editor barcodeEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                barcodeEditor.putString("barcodeNo", response.getString("barcodeNo"));
                // commit writes synchronously, so the barcode read back further down already sees
                // this value.
                barcodeEditor.commit();

                SharedPreferences.Editor authKeyEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                // The value returned as app_auth_salt is stored under the preference key
                // app_auth_key.
                authKeyEditor.putString("app_auth_key", response.getString("app_auth_salt"));
                authKeyEditor.commit();

                SharedPreferences.Editor autoLoginEditor = PreferenceManager.getDefaultSharedPreferences(MujiApplication.instance).edit();
                // Writing null for a key removes its stored date.
                autoLoginEditor.putString("last_date_auto_login", null);
                autoLoginEditor.commit();

                AnalyticsTracker tracker = new AnalyticsTracker(GoogleRestoreFragment.this.getContext());
                String barcodeNo = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("barcodeNo", "");
                // A missing or empty barcode sets the user id to an empty string.
                tracker.setUserId(barcodeNo != null && !barcodeNo.equals("") ? barcodeNo : "");

            } catch (JSONException e) {
                w.W();
                e.getLocalizedMessage();
            }

            // バーコード・ファイル削除 (BARCODE, CART, DEFAULT_USER_ICON は filesDir, それ以外は cacheDir)
            FileCacheUtil.CacheFileType type = FileCacheUtil.CacheFileType.BARCODE;
            File file;
            // With the type fixed to BARCODE the else branch is taken, so the file removed sits in
            // filesDir under the enum's toString value.
            if (!type.equals(FileCacheUtil.CacheFileType.BARCODE) && !type.equals(FileCacheUtil.CacheFileType.CART)
                    && !type.equals(FileCacheUtil.CacheFileType.DEFAULT_USER_ICON)) {
                file = new File(context.getCacheDir(), type.toString());
            } else {
                file = new File(context.getFilesDir(), type.toString());
            }
            if (file.exists()) {
                file.delete();
            }

            // チェックイン店舗のキャッシュ削除
            SharedPreferences.Editor checkinEditor = PreferenceManager.getDefaultSharedPreferences(GoogleRestoreFragment.this.getContext()).edit();
            checkinEditor.remove("checkinShops");
            checkinEditor.commit();

            // 一般リスト取得日時のリセット
            SharedPreferences.Editor generalListEditor = PreferenceManager.getDefaultSharedPreferences(GoogleRestoreFragment.this.getContext()).edit();
            generalListEditor.remove("last_date_get_general_list");
            generalListEditor.commit();

            AppDataCleaner.clear(getActivity());

            // Runs last, from RestoreFinishCallback after the load succeeds; SUCCESS_EXIT makes
            // the dialog's confirmation return the restored result.
            AuthFinishListener finishCallback = new AuthFinishListener() {
                @Override
                public void onFinish() {
                    // 成功してend
                    showResultDialog(GoogleRestoreFragment.this, null, getString(R.string.restore_success), SUCCESS_EXIT);
                }
            };

            // プッシュ通知有効
            SharedPreferences.Editor gcmEditor = PreferenceManager.getDefaultSharedPreferences(GoogleRestoreFragment.this.getContext()).edit();
            // Set before the server call, so it stays true even if registerUser fails.
            gcmEditor.putBoolean("userGCM", true);
            gcmEditor.commit();

            AccountApi mujiClient = new AccountApi(getContext());
            // The chain continues here: push setting, then RestoreStepCallback, then
            // load, then RestoreFinishCallback, then finishCallback.
            mujiClient.registerUser(true, new RestoreStepCallback(this, finishCallback));
        }

        /**
         * Codes 201 and 202 pick their own title and message; any other code keeps the generic
         * restore failure text.
         */
        @Override
        public void onError(int errorCode) {
            String title = getString(R.string.restore_error);
            String message = getString(R.string.restore_failed_description);

            if (errorCode == 201) {
                title = getString(R.string.restore_failed_account_error);
                message = getString(R.string.restore_failed_account_error_description);
            } else if (errorCode == 202) {
                title = getString(R.string.restore_invalid_id_error);
                message = getString(R.string.restore_invalid_id_error_description);
            }

            progressBar.setVisibility(View.GONE);
            showResultDialog(GoogleRestoreFragment.this, title, message, ERROR);
        }

        @Override
        public void onFailure(String error) {
            progressBar.setVisibility(View.GONE);
            showResultDialog(GoogleRestoreFragment.this, getString(R.string.restore_error),
                    getString(R.string.restore_failed_description), ERROR);
        }
    }

    // error
    public static void showResultDialog(GoogleRestoreFragment f, String title, String message, int type) {
        ConfirmDialogFragment.newInstance(f, type, title, message).showDialog(f.getFragmentManager());
    }

    /**
     * Only the success dialog acts: it hands RESULT_RESTORED with an empty intent to the activity
     * that started this one, then closes it.
     */
    @Override
    public void onConfirmed(int requestCode, int which) {
        if (requestCode == SUCCESS_EXIT) {
            getActivity().setResult(MainActivity.RESULT_RESTORED, new Intent());
            getActivity().finish();
        }
    }

    /**
     * Reports a page view on every resume, using the restore page name with the country code.
     */
    @Override
    public void onResume() {
        Context context = getContext();
        AnalyticsTracker tracker = new AnalyticsTracker(context);
        String pageName = getString(R.string.page_name_restore_google, getString(R.string.adobe_country_code));
        PageTracker.trackPage(tracker, getActivity(), pageName);
        super.onResume();
    }

}
