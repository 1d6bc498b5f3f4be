/*
 * Links a Google account to the signed-in user. Tapping the button launches Google Sign-In, asking
 * for an ID token and the email. onActivityResult signs the client out again, then sends the token
 * with the provider name "google" through SnsLinkRequest, and LinkCallback turns the reply into a
 * dialog. Each dialog's request code comes back through onConfirmed, which opens the help page for
 * the already-linked case and closes the activity after a success.
 */
package app.google.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import b.y.w;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;

import app.api.ApiCallback;
import app.api.SnsLinkRequest;
import app.util.AnalyticsTracker;
import app.url.UrlBuilder;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.NeutralButtonDialogFragment;

import c.c.a.a.PageTracker;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class GoogleLinkFragment extends Fragment implements ConfirmDialogFragment.ConfirmListener, NeutralButtonDialogFragment.NeutralButtonListener {

    public ProgressBar progressBar;
    public SignInButton signInButton;
    /**
     * Kept from the button tap so that onActivityResult can sign the same client out.
     */
    public GoogleSignInClient signInClient;


    public GoogleLinkFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_google_login, container, false);
        return v;
    }

    /**
     * The title view lives in the host activity's layout, so it is set once the activity exists
     * rather than in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView titleView = (TextView) getActivity().findViewById(R.id.actionbar_main_title);
        titleView.setText(R.string.google_login_link_title);
        titleView.setContentDescription(getString(R.string.accessibility_google_login_link_title));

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
                        // configure Google Sign In to request the user's public profile as well as his or her email address and ID
                        .requestIdToken(GoogleLinkFragment.this.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();
                signInClient = GoogleSignIn.getClient(GoogleLinkFragment.this.getContext(), gso); // ログアウトなどのために保持.
                Intent signInIntent = signInClient.getSignInIntent();
                // Request code 0 is the one onActivityResult checks for; it is apart from the
                // dialog codes below.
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
            // Signing out right after reading the result leaves no Google session behind, so the
            // next tap asks for an account again.
            signInClient.signOut();

            if (result.isSuccess()) {
                String idToken = result.getSignInAccount().getIdToken();

                // Stays visible until one of the LinkCallback methods hides it.
                progressBar.setVisibility(View.VISIBLE);

                SnsLinkRequest request = new SnsLinkRequest(getActivity());
                request.request(new LinkCallback(), "google", idToken);
            }
            else {
                if (result.getStatus().getStatusCode() != 12501) { // 12501はキャンセル
                    showResultDialog(getString(R.string.recovery_settings_error), getString(R.string.link_error_description), ERROR);
                }
            }
        }

    }

    /**
     * Every path hides the progress bar before opening a dialog. Error code 201 opens a dialog
     * with ALREADY_ERROR, whose confirmation leads to the help page; any other code and any
     * failure show the generic link error.
     */
    public class LinkCallback implements ApiCallback {
        @Override
        public void onSuccess(JSONObject response) {
            progressBar.setVisibility(View.GONE);
            showResultDialog(null, getString(R.string.recovery_settings_success), SUCCESS_EXIT);
        }

        @Override
        public void onError(int errorCode) {
            progressBar.setVisibility(View.GONE);
            if (errorCode == 201) {
                String message = getString(R.string.settings_connect_already);
                String title = getString(R.string.settings_connect_already_show_help);
                NeutralButtonDialogFragment.newInstance(GoogleLinkFragment.this, ALREADY_ERROR, title, null, message, true).showDialog(getFragmentManager());
            }
            else {
                showResultDialog(getString(R.string.recovery_settings_error), getString(R.string.link_error_description), ERROR);
            }
        }

        @Override
        public void onFailure(String error) {
            progressBar.setVisibility(View.GONE);
            showResultDialog(getString(R.string.recovery_settings_error), getString(R.string.link_error_description), ERROR);
        }
    }

    // error
    public final void showResultDialog(String title, String message, int type) {
        NeutralButtonDialogFragment.newInstance(this, type, null, title, message, false).showDialog(getFragmentManager());
    }

    /**
     * SUCCESS_EXIT closes the activity. ALREADY_ERROR builds a tracked URL from the service domain
     * and the help path and opens it in WebViewActivity.
     */
    @Override
    public void onConfirmed(int requestCode, int dialogType) {
        if (requestCode == ALREADY_ERROR) {
            String url = UrlBuilder.buildTrackedUrl(MujiApplication.instance.getString(R.string.url_consumer_service_domain),
                    MujiApplication.instance.getString(R.string.web_url_show_help), false);
            Intent intent = WebViewActivity.createWebViewIntent(getContext(), url, null, null);
            getContext().startActivity(intent);
        }
        else if(requestCode == SUCCESS_EXIT){
            // 成功してend
            getActivity().finish();
        }
    }

    @Override
    public void onNeutralClick(int requestCode) {
        // NOP
    }

    /**
     * Reports a page view each time the screen comes forward, with the page name formatted from
     * the country code string.
     */
    @Override
    public void onResume() {
        Context context = getContext();
        AnalyticsTracker tracker = new AnalyticsTracker(context);
        String pageName = getString(R.string.page_name_link_google, getString(R.string.adobe_country_code));
        PageTracker.trackPage(tracker, getActivity(), pageName);
        super.onResume();
    }

    // dialog request codes
    private static final int SUCCESS_EXIT = 1;
    /**
     * The three dialog codes must stay distinct, since onConfirmed tells the dialogs apart only by
     * them.
     */
    private static final int ERROR = 2;
    private static final int ALREADY_ERROR = 3;
}
