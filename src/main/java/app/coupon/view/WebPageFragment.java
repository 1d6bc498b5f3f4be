/*
 * Hosts a WebView that shows login, linking and unlinking pages, and catches navigation to the
 * app's own URL scheme to close the screen, open other screens or report a login result to the
 * caller. onCreateView builds the view and prepares request headers that carry a time-stamped auth
 * key. It then loads the start page directly, or for login type 6 first tries an auto login at
 * most once per day. PageClient handles page progress, errors and URL routing, and it raises or
 * resets screen brightness as the history changes. onShowFileChooser, the permission callbacks,
 * openFileChooser and onActivityResult form one chain for web file uploads, and they share
 * filePathCallback and cameraImageUri along the way.
 */
package app.coupon.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import app.api.ApiCallback;
import app.api.login.LoginApi;
import app.api.params.ApiParamsBuilder;
import app.base.BaseFragment;
import app.data.AppDataCleaner;
import app.prepaid.charge.PrepaidChargeFragment;
import app.ui.dialog.AlreadyConnectedDialogFragment;
import app.url.UrlBuilder;
import app.common.AppEnvironment;
import app.util.AppUtils;
import app.web.url.UrlClassifier;

import b.y.w;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class WebPageFragment extends BaseFragment implements AlreadyConnectedDialogFragment.AlreadyConnectedListener {

    /**
     * Set in onCreateView and read by the client callbacks, the key listeners and the toolbar back
     * button, so it is null until the view exists.
     */
    public WebView webView = null;
    public ProgressBar progressBar;
    /**
     * Copied from the "snsLinkage" argument when that argument is present, and otherwise left
     * null. It is put back into every result intent, so the caller receives the value it passed
     * in.
     */
    public String snsLinkage;
    /**
     * Holds barcode_no, app_auth_key and app_timestamp, and is sent with every loadUrl(url,
     * add_header) call. The redirect URL from a successful auto login is loaded without these
     * headers.
     */
    public HashMap<String, String> add_header;
    /**
     * Start page. It stays "" unless login_type is 2 or 6, and the auto-login callbacks read it
     * again later.
     */
    public String url = "";
    /**
     * Pending upload callback from the WebView. The page waits on it until it receives one value,
     * either an array of URIs or null to cancel.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * MediaStore entry created before the camera is offered, so that a photo has a place to be
     * written. It is deleted when the user cancels or picks other files.
     */
    public Uri cameraImageUri;
    /**
     * Kept from onShowFileChooser so that openFileChooser can read the accepted types and the
     * selection mode after the permission round trips.
     */
    public WebChromeClient.FileChooserParams fileChooserParams ;


    public WebPageFragment() {
    }

    /**
     * The neutral button of the already-connected dialog closes this screen with a back press, and
     * does nothing once the fragment is detached.
     */
    @Override
    public void onNeutralClicked(int requestCode) {
        if (getActivity() != null)
            getActivity().onBackPressed();
    }
    @Override
    public void onHelpClicked(int requestCode) {

        // Builds the help URL on the consumer service domain. The third argument is false here,
        // while the login URLs in onCreateView pass true.
        String url = UrlBuilder.buildTrackedUrl(
                MujiApplication.instance.getString(R.string.url_consumer_service_domain),
                MujiApplication.instance.getString(R.string.web_url_show_help),
                false);

        // noTitle set to true asks the pushed page to show no title. The help page is pushed on
        // top, and then this modal is closed.
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("noTitle", true);
        pushFragment(app.web.WebPageFragment.class, args);

        // モーダルを閉じにかかる
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The 100 ms delay lets the push of the help page go through before the back
                // press. getActivity() is checked again because the fragment may be detached by
                // the time the runnable runs.
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        }, 100);
    }

    /**
     * Checks navigations in a fixed order: app-scheme hosts first, then tel: links, then URLs for
     * which w.isExternalUrl is true, then any other app-scheme URL with query parameters. Only the
     * remaining URLs load in the WebView.
     */
    public class PageClient extends WebViewClient {

        /**
         * Non-null only while a login_done result is waiting for its delay. onPageFinished keeps
         * the spinner visible during that wait, and the delayed runnable clears this field again.
         */
        public Handler delayHandler = null;

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Runs on every history change, so brightness follows the current URL: it is raised on
            // the change_maxbrightness host of the app scheme and reset for any other URL.
            super.doUpdateVisitedHistory(view, url, isReload);

            URI uri = null;
            try {
                uri = new URI(url);

                if (uri.getScheme().equals("mujipassport") && "change_maxbrightness".equals(uri.getHost())) {
                    setMaxBrightness();
                } else {
                    resetBrightness();
                }

            } catch (URISyntaxException e) {
                // A URL that fails to parse leaves brightness as it was.
                w.W();
                e.getLocalizedMessage();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The spinner is shown at the start of each page load and hidden in onPageFinished.
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The finished URL goes to onWebPageFinished before the spinner logic runs.
            onWebPageFinished(getContext(), url);

            // While a login_done result is pending, the spinner stays up until the delayed
            // runnable hides it.
            if(delayHandler == null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Replaces the failed page with an empty HTML document so the WebView's own error page is
         * not shown. The network error dialog then opens only while the fragment is still
         * attached.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // エラー表示用HTMLを作り出して表示させる
            webView.loadDataWithBaseURL(null, "<html><head></head><body></body></html>", "text/html", "UTF-8", null);

            if (!isDetached()) {
                showErrorDialog(getString(R.string.network_error), getString(R.string.network_error_description));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Returning true keeps the WebView from loading the URL. Every branch that acts on a
            // URL returns true.
            w.W();
            URI uri = null;
            try {
                uri = new URI(url);

                // The brightness link is consumed without any navigation. Every other URL resets
                // brightness before the further checks.
                if (uri.getScheme().equals("mujipassport") && "change_maxbrightness".equals(uri.getHost())) {
                    setMaxBrightness();
                    return true;
                }

                resetBrightness();

                // close myself and return to application
                if (uri.getScheme().equals("mujipassport") && "windowclose".equals(uri.getHost())) {
                    // In MainActivity both the navigation controller and the nav host's child
                    // fragment manager are popped, so the page leaves both back stacks. In any
                    // other activity the whole activity finishes.
                    if (getActivity() != null) {
                        if (getActivity() instanceof MainActivity) {
                            CustomNavHostFragment host = (CustomNavHostFragment) ((MainActivity) getActivity())
                                    .getSupportFragmentManager()
                                    .findFragmentById(R.id.nav_host_fragment);

                            host.getNavController().popBackStack();
                            host.getChildFragmentManager().popBackStack();
                        } else {
                            getActivity().finish();
                        }
                    }

                    return true;
                }

                // Opens PrepaidChargeFragment inside ModalActivity, which receives the fragment
                // class through the fragmentClass extra. This web page stays open underneath.
                if (uri.getScheme().equals("mujipassport") && "prepaidcharge".equals(uri.getHost())) {
                    Intent intent = new Intent(getContext(), ModalActivity.class);
                    intent.putExtra("fragmentClass", PrepaidChargeFragment.class);
                    startActivity(intent);

                    return true;
                }

                if (uri.getScheme().equals("mujipassport") && "frommuji".equals(uri.getHost())) {
                    if (getActivity() != null) {

                        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to
                        // the front and clears the activities above it, instead of creating a new
                        // instance. After that the page closes itself the same way the windowclose
                        // host does.
                        Intent intent1 = new Intent(getContext(), MainActivity.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent1.putExtra("scheme_from_muji", "");
                        startActivity(intent1);

                        if (getActivity() instanceof MainActivity) {
                            CustomNavHostFragment host = (CustomNavHostFragment) ((MainActivity) getActivity())
                                    .getSupportFragmentManager()
                                    .findFragmentById(R.id.nav_host_fragment);

                            host.getNavController().popBackStack();
                            host.getChildFragmentManager().popBackStack();
                        } else {
                            getActivity().finish();
                        }
                    }

                    return true;
                }


                // start coupon
                if (uri.getScheme().equals("mujipassport") && "coupons".equals(uri.getHost())) {

                    // The coupons host opens CouponListFragment in ModalActivity, the same way the
                    // prepaid charge host does.
                    Intent intent = new Intent(getContext(), ModalActivity.class);
                    intent.putExtra("fragmentClass", CouponListFragment.class);
                    startActivity(intent);

                    return true;
                }

            } catch (URISyntaxException e) {
                // A URL that fails to parse skips all host routing and falls through to the tel:,
                // external and query checks below.
                w.W();
                e.getLocalizedMessage();
            }

            if (url.startsWith("tel:")) {
                // The dialer opens only if some activity can handle the intent. The method still
                // returns true either way, so the WebView never tries to load a tel: URL.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            } else if (w.isExternalUrl(url)) {
                // URLs for which w.isExternalUrl returns true are handed to AppUtils.openUrl and
                // are never loaded in this WebView.
                AppUtils.openUrl(
                        getContext(),
                        getFragmentManager(),
                        url);

                return true;
            }

            // Any other app-scheme URL is always consumed. Each query pair is split on "=", so a
            // query of login_done=net gives parts {"login_done", "net"}, and parts[1] is the
            // result type passed back to the caller.
            if (url.startsWith("mujipassport")) {
                try {
                    uri = new URI(url);
                    if (uri.getQuery() != null) {
                        for (final String param : uri.getQuery().split("&")) {
                            w.W();
                            final String[] parts = param.split("=");

                            // 完了コールバック
                            if (parts[0].equals("login_done")) {

                                // A "net" login result first logs out and wipes web storage. Only
                                // then is the result reported.
                                if (parts[1].equals("net")) {

                                    // ログアウトしてクッキー削除
                                    logout();
                                    WebStorage.getInstance().deleteAllData();

                                }

                                // Loading stops at once, and the result waits for the delay.
                                // Because parts is final, the runnable captures the type.
                                view.stopLoading();

                                // Wait of 5000 ms, or 6000 ms when the flavor of
                                // AppEnvironment.PRODUCTION is not "production".
                                int delay = 5000;
                                if (!"production".equals(AppEnvironment.PRODUCTION.getFlavor())) {
                                    delay = 6000;
                                }

                                delayHandler = new Handler();
                                delayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // After the wait the spinner is hidden and delayHandler is
                                        // cleared, so later onPageFinished calls hide the spinner
                                        // again.
                                        progressBar.setVisibility(View.GONE);

                                        delayHandler = null;
                                        // the member left the screen while it waited
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        Intent intent = new Intent();
                                        intent.putExtra("type", parts[1]);
                                        intent.putExtra("snsLinkage", snsLinkage);

                                        // Inside ModalActivity the result goes straight to the
                                        // target fragment's onLoginResult, together with the
                                        // target request code. Otherwise it becomes the activity
                                        // result. When a ModalActivity has no target fragment
                                        // nothing is delivered, but the screen still closes.
                                        if (getActivity() instanceof ModalActivity) {
                                            if (getTargetFragment() != null) {
                                                getTargetFragment().getClass().getName();
                                                w.W();
                                                ((BaseFragment) getTargetFragment()).onLoginResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                                            }
                                        } else {
                                            w.W();
                                            getActivity().setResult(Activity.RESULT_OK, intent);
                                        }

                                        getActivity().onBackPressed();
                                    }
                                }, delay);
                            }

                            // 別アカウントに接続されているエラー、 既に同一アカウントに接続されているエラー
                            else if (parts[0].equals("linked_already") || parts[0].equals("netaccount")) {

                                // Maps the linked_already value to a dialog code: net gives 1, sns
                                // gives 2 and card gives 3. Any other value shows no dialog. This
                                // fragment is the dialog's listener, so onNeutralClicked and
                                // onHelpClicked receive its buttons.
                                if (parts[0].equals("linked_already")) {

                                    Integer errorCode = null;
                                    if (parts[1] != null) {
                                        if (parts[1].equals("net")) {
                                            errorCode = 1;
                                        } else if (parts[1].equals("sns")) {
                                            errorCode = 2;
                                        } else if (parts[1].equals("card")) {
                                            errorCode = 3;
                                        }
                                    }

                                    if (errorCode != null) {
                                        AlreadyConnectedDialogFragment.newInstance(WebPageFragment.this, errorCode).showDialog(getFragmentManager());
                                    }
                                } else if (parts[0].equals("netaccount")) {
                                    // A disconnect clears the session: it logs out, deletes web
                                    // storage, sets last_date_auto_login to null in the default
                                    // preferences and then runs AppDataCleaner.clear.
                                    if (parts[1].equals("disconnect")) {


                                        // ログアウトしてクッキー削除
                                        logout();
                                        WebStorage.getInstance().deleteAllData();

                                        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(MujiApplication.instance);
                                        SharedPreferences.Editor editor = s.edit();
                                        editor.putString("last_date_auto_login", null);
                                        // commit writes the preference synchronously, before
                                        // AppDataCleaner.clear runs.
                                        editor.commit();
                                        AppDataCleaner.clear(getActivity());
                                    }

                                    // Unlike login_done, this result is delivered right away with
                                    // no delay, and the spinner is hidden here.
                                    Intent intent = new Intent();
                                    intent.putExtra("type", parts[1]);
                                    intent.putExtra("snsLinkage", snsLinkage);

                                    view.stopLoading();

                                    progressBar.setVisibility(View.GONE);

                                    if (getActivity() instanceof ModalActivity) {
                                        if (getTargetFragment() != null) {
                                            getTargetFragment().getClass().getName();
                                            w.W();
                                            ((BaseFragment) getTargetFragment()).onLoginResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                                        }
                                    } else {
                                        w.W();
                                        getActivity().setResult(Activity.RESULT_OK, intent);
                                    }

                                    getActivity().onBackPressed();
                                }
                            }
                        }
                    } else {
                        // An app-scheme URL with no query just stops loading and closes the
                        // screen.
                        view.stopLoading();
                        getActivity().onBackPressed();
                    }
                } catch (URISyntaxException e) {
                    w.W();
                    e.getLocalizedMessage();
                }

                return true;
            }


            // Every URL not handled above gets the default handling, which lets the WebView load
            // it.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Keeps the default WebViewClient behavior, which cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScreenShown() {
        // The toolbar shows both the back button and the close button. onCreateView gives each of
        // them a click listener.
        initToolbar();
        showBackButton();
        showCloseButton();

    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the returned root is attached by the fragment framework.
        View top = View.inflate(getContext(), R.layout.webview, null);
        progressBar = top.findViewById(R.id.progress_web_setting);
        progressBar.setVisibility(View.VISIBLE);
        // login_type picks the start page: 2 gives the SNS login page on the non-dev corporate
        // domain, and 6 gives the unlink page on the corporate domain. Any other value leaves url
        // as "". Missing arguments make getArguments() null, so callers must always pass a Bundle.
        int type = getArguments().getInt("login_type", 0);
        if (getArguments().containsKey("snsLinkage")) {
            this.snsLinkage = getArguments().getString("snsLinkage");
        }
        webView = top.findViewById(R.id.webView);
        // Enables DOM storage for the pages, and pinch zoom without the on-screen zoom buttons.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClient(new PageClient());
        // The app version name is passed to UrlClassifier.appendUserAgent for this WebView.
        String userAgent = AppUtils.getVersionName(getContext());
        UrlClassifier.appendUserAgent(webView,userAgent);


        switch (type) {
            case 2:
                url = UrlBuilder.buildTrackedUrl(
                        getString(R.string.url_corporate_domain_non_dev),
                        getString(R.string.web_url_login_sns),
                        true);

                break;
            case 6:
                url = UrlBuilder.buildTrackedUrl(
                        getString(R.string.url_corporate_domain),
                        getString(R.string.web_url_unlink_net_store),
                        true);

                break;
        }

        // On the key-up of BACK this goes back in the web history when possible. When it returns
        // false, the key goes on to the activity's normal back handling.
        final View.OnKeyListener historyBackListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (webView != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        };
        // A WebView holds only one key listener, so this registration is replaced further down by
        // a wrapper that calls this listener itself.
        webView.setOnKeyListener(historyBackListener);
        add_header = new HashMap<>();

        //--  "app_auth_key"作成
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //  "barcode_no"取得
        String barcode_no = s.getString("barcodeNo","");
        // A barcode that is missing or empty is sent as an empty header value.
        if(null == barcode_no || barcode_no.equals(""))
        {
            barcode_no = "";
        }
        //    "app_timestamp"作成
        long unixTime = System.currentTimeMillis() / 1000;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String app_auth_key_string = pref.getString("app_auth_key","");
        if(null == app_auth_key_string || app_auth_key_string.equals(""))
        {
            app_auth_key_string = "";
        }
        // When no app_auth_key is stored, the first_salt string resource is used as the key. The
        // derived key and the app_timestamp header share the same seconds value taken above.
        String key = app_auth_key_string;
        if (key.isEmpty() || key == "") {
            String salt = getString(R.string.first_salt);
            key = salt;
        }
        String app_auth_key = ApiParamsBuilder.createAuthKey(key, unixTime);
        add_header.put("barcode_no", barcode_no);
        add_header.put("app_auth_key", app_auth_key);
        add_header.put("app_timestamp", String.valueOf(unixTime));
        final LoginApi loginApi = new LoginApi(getContext());
        final AppDataCleaner appDataCleaner = AppDataCleaner.INSTANCE;

        // Today's date formatted as yyyy/MM/dd with AppEnvironment.LOCALE, so it can be compared
        // with the stored value as a plain string.
        final String today = new SimpleDateFormat("yyyy/MM/dd", AppEnvironment.LOCALE).format(new Date());
        // Auto login runs only for type 6, and only when the stored last_date_auto_login differs
        // from today. The stored date changes only on success, so a failed attempt is tried again
        // on the next open.
        if (type == 6 && !today.equals(appDataCleaner.getString(getContext(), "last_date_auto_login"))) {
            loginApi.autoLogin(url, new ApiCallback() {
                @Override
                public void onError(int errorCode) {
                    w.W();
                    w.W();
                    // On an error code the normal start page is loaded with the auth headers, as
                    // if auto login had not been tried.
                    webView.loadUrl(url, add_header);
                }

                @Override
                public void onSuccess(JSONObject jsonString) {
                    w.W();
                    // On success the server's redirect URL is loaded in place of url, and today is
                    // recorded so no further auto login runs that day.
                    String redirectUrl = loginApi.parseRedirectUrl(jsonString);
                    webView.loadUrl(redirectUrl);
                    appDataCleaner.putString(MujiApplication.instance, "last_date_auto_login", today);
                }

                @Override
                public void onFailure(String errorMessage) {
                    w.W();
                    w.W();
                    // A transport failure falls back to the same headed load as onError.
                    webView.loadUrl(url, add_header);
                }
            });
        } else {
            webView.loadUrl(url, add_header);
        }

        w.W();
        w.W();
        w.W();
        String.valueOf(unixTime);
        w.W();

        // JavaScript and geolocation are enabled for the pages. Which origins get location is
        // decided in onGeolocationPermissionsShowPrompt below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
            {
                // Returning true means this fragment owns the upload. It asks for the camera
                // permission first (request 1002), and when the camera permission is already
                // granted it goes straight to the storage step.
                WebPageFragment.this.filePathCallback = filePathCallback;
                WebPageFragment.this.fileChooserParams = fileChooserParams;
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            1002);
                }else{
                    requestStoragePermission();
                }
                return true;
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Only the app's own pages get the location
                callback.invoke(origin, !w.isExternalUrl(origin), false);
            }

        });


        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Brightness is reset on the key-down of BACK. The going back itself is then
                // decided on key-up by the wrapped listener.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    resetBrightness();
                }

                // the web history back of the listener it replaces
                return historyBackListener.onKey(v, keyCode, event);
            }
        });

        // バックボタン
        getActivity().findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toolbar back button does nothing while UrlClassifier.getPreviousPageUrl
                // returns a non-empty value. Only when it returns an empty value is the fragment
                // back stack popped.
                if (!TextUtils.isEmpty(UrlClassifier.getPreviousPageUrl(webView))) {
                    return;
                }

                getFragmentManager().popBackStack();
            }
        });

        // 閉じるボタン
        getActivity().findViewById(R.id.actionbar_close_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The close button pops the fragment back stack whatever the web history holds.
                getFragmentManager().popBackStack();
            }
        });

        return top;

    }

    @Override
    public void onPause() {
        super.onPause();

        // Resetting brightness on pause keeps maximum brightness from lasting once the screen is
        // left.
        resetBrightness();
    }
    /**
     * Second step of the upload chain: it asks for WRITE_EXTERNAL_STORAGE (request 1003) when that
     * permission is missing, and otherwise opens the chooser at once.
     */
    public final void requestStoragePermission(){
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
        }else{
            openFileChooser();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request 1002 (camera) moves on to the storage step, and request 1003 (storage) opens the
        // chooser. A denial or an empty result shows a message and cancels the pending upload with
        // null. Other request codes are ignored.
        switch (requestCode){
            case 1002:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//允许权限
                    requestStoragePermission();
                } else {//拒绝权限
                    showErrorMessage(getString(R.string.error_camera_permission));
                    filePathCallback.onReceiveValue(null);
                }
                break;
            case 1003:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//允许权限
                    openFileChooser();
                } else {//拒绝权限
                    showErrorMessage(getString(R.string.error_storage_permission));
                    filePathCallback.onReceiveValue(null);
                }
                break;
        }
    }
    //-----上传文件
    public void openFileChooser() {
        // Builds a chooser around ACTION_GET_CONTENT that is filtered by the page's accepted
        // types, and adds camera capture as an extra first option. The result returns with request
        // code 1.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        if (takePictureIntent.resolveActivity(getContext().getPackageManager())
                != null) {
            // The photo entry is named after the current milliseconds plus ".jpg" and inserted
            // into MediaStore external images. Its URI goes to the camera as EXTRA_OUTPUT, so the
            // camera writes the photo there.
            String fileName = System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraImageUri = getContext().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");
        contentSelectionIntent.putExtra(
                Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
        // Multiple selection is allowed only when the page asked for MODE_OPEN_MULTIPLE.
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        Intent[] intentArray = new Intent[]{takePictureIntent};

        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, null);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, and so are results that arrive after the
        // callback was already answered.
        if (requestCode != 1 || filePathCallback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            //如果是取消拍照/选择文件，将已存cameraImageUri删除
            filePathCallback.onReceiveValue(null);
            //移除刚拍照生成但无效的文件
            if (cameraImageUri != null) {
                getContext().getContentResolver().delete(cameraImageUri,null,null);
            }
        } else {
            //如果是选择了多个文件
            if (data != null && data.getData() == null && data.getClipData() != null) {
                if (cameraImageUri != null) {
                    getContext().getContentResolver().delete(cameraImageUri,null,null);
                }
                Uri[] uris = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = data.getClipData().getItemAt(i).getUri();
                }
                filePathCallback.onReceiveValue(uris);
            //如果是拍照
            } else if (data == null || data.getData() == null) {
                // When there is no data URI, the result is taken to come from the camera.
                deliverCameraResult(data);
            } else {
                //清除历史拍照图片
                if (cameraImageUri != null) {
                    getContext().getContentResolver().delete(cameraImageUri,null,null);
                }
                //如果是选择文件
                filePathCallback.onReceiveValue(new Uri[]{data.getData()});
            }
            // Clearing the callback makes any later result fail the null check at the top of this
            // method.
            filePathCallback = null;
        }

    }

    /**
     * Uses the intent's data URI when one is present, and otherwise the MediaStore entry made for
     * the camera. It delivers a one-element array, or null when neither exists, and returns
     * whether a URI was delivered.
     */
    public final boolean deliverCameraResult(Intent intent) {
        cameraImageUri = (intent == null || intent.getData() == null)
                ? cameraImageUri : intent.getData();
        if (cameraImageUri != null) {
            filePathCallback.onReceiveValue(new Uri[]{cameraImageUri});
        } else {
            filePathCallback.onReceiveValue(null);
            return false;
        }
        return true;
    }
}
