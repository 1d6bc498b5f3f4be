/*
 * Hosts a WebView that loads the subclass's start page, routing first through a once-a-day auto
 * login, and turns app-scheme links, phone links, PDFs and external URLs into native screens or
 * intents. onCreateView configures the WebView, installs a WebChromeClient for file inputs and
 * geolocation, and then installs the WebClient inner class. WebClient intercepts navigation,
 * updates the toolbar by page type and drives the progress bar. A file upload runs as an
 * asynchronous chain: camera permission, then storage or media permission, then a chooser, and
 * finally onActivityResult answers the page. The filePathCallback, fileChooserParams and
 * cameraImageUri fields carry state between those steps, and numeric request codes route each
 * permission or activity result back to its step.
 */
package app.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.deploygate.sdk.DeployGate;

import app.api.ApiCallback;
import app.api.login.LoginApi;
import app.common.AppEnvironment;
import app.util.AppUtils;
import app.coupon.view.CouponListFragment;
import app.barcode.BarcodeScanFragment;
import app.coupon.view.CouponQrScanFragment;
import app.data.AppDataCleaner;
import app.ui.dialog.ConfirmDialogFragment;
import app.prepaid.charge.PrepaidChargeFragment;
import app.url.PageType;
import app.url.UrlBuilder;
import app.web.url.UrlClassifier;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import okhttp3.HttpUrl;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Subclasses supply getUrl() and may override createView, createWebViewClient or onWebViewReady.
 * The class also listens for the processing-failed dialog, which uses dialog code 1005.
 */
public abstract class WebFragment extends BaseFragment implements ConfirmDialogFragment.ConfirmListener {

    /**
     * Assigned in onCreateView and null before it, so every callback here assumes the view has
     * already been created.
     */
    public WebView webView;

    /**
     * Only read and cleared in onPageFinished, which loads it once the current page reports
     * progress 100.
     */
    public String pendingUrl;

    /**
     * The page's file-input callback, kept across the permission and chooser steps. WebView
     * expects exactly one onReceiveValue call on it, and null means the user cancelled.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * MediaStore row created before the camera launches so the photo has a target. It is deleted
     * when the user cancels or picks an existing file instead.
     */
    public Uri cameraImageUri;

    /**
     * Accept types and single or multiple mode from the page's file input, read later by
     * openFileChooser.
     */
    public WebChromeClient.FileChooserParams fileChooserParams;

    public ProgressBar progressBar;

    // Track whether this is first time loading the page
    public boolean firstLoad = true;

    @Override
    public void onScreenShown() {
        // do nothing.
    }

    /**
     * Start URL. It is called again as the fallback after a failed auto login and again to choose
     * Basic auth credentials, so every call site depends on it.
     */
    public abstract String getUrl();

    /**
     * Inflates R.layout.webview without a parent. Any override must still provide the R.id.webView
     * and R.id.progress_web_setting views that onCreateView looks up.
     */
    public View createView() {
        return getActivity().getLayoutInflater().inflate(R.layout.webview, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = createView();

        webView = view.findViewById(R.id.webView);

        // A plain client is set first so the loads started below stay inside the WebView instead
        // of going to another app. It is replaced by createWebViewClient() further down.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        LoginApi api = new LoginApi(getContext());
        AppDataCleaner dataCleaner = AppDataCleaner.INSTANCE;

        // Today's date in yyyy/MM/dd form is compared as a string with the stored date. Any
        // difference, including a missing stored value, triggers auto login.
        final String todayYyyyMMdd = new SimpleDateFormat("yyyy/MM/dd", AppEnvironment.LOCALE).format(new Date());
        String lastLoginVisitDate = dataCleaner.getString(getContext(), "last_date_auto_login");
        // auto login at most once per day
        if (!todayYyyyMMdd.equals(lastLoginVisitDate)) {
            // The login call is asynchronous and every path ends in a loadUrl. Success loads the
            // redirect URL; error or failure loads the plain start URL.
            api.autoLogin(getUrl(), new ApiCallback() {
                @Override
                public void onError(int errorCode) {
                    // SSO:Failed
                    b.y.w.W();
                    String accessedUrl = getUrl();
                    b.y.w.W();
                    webView.loadUrl(WebFragment.this.getUrl());
                }

                @Override
                public void onSuccess(JSONObject jo) {
                    // SSO:success
                    b.y.w.W();
                    // The target comes from the login response via parseRedirectUrl. Because the
                    // date is stored only after this, a failed attempt is retried on the next
                    // onCreateView that same day.
                    webView.loadUrl(api.parseRedirectUrl(jo));
                    // update last visit date only when the login has succeeded
                    dataCleaner.putString(MujiApplication.appContext, "last_date_auto_login", todayYyyyMMdd);
                }

                @Override
                public void onFailure(String errorMessage) {
                    // SSO:Failed
                    b.y.w.W();
                    String accessedUrl = getUrl();
                    b.y.w.W();
                    webView.loadUrl(WebFragment.this.getUrl());
                }
            });
        } else {
            webView.loadUrl(getUrl());
        }

        // Together these lay pages out at their declared viewport width and start them zoomed out
        // to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Both values are stored before any permission request because the answer arrives
                // later, in onRequestPermissionsResult or onActivityResult.
                WebFragment.this.filePathCallback = filePathCallback;
                WebFragment.this.fileChooserParams = fileChooserParams;

                // The chain starts with camera permission (1002), moves to storage or media
                // permission (1003) in requestFilePermissions, and ends in openFileChooser.
                // Returning true tells WebView that the app will answer the callback.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1002);
                } else {
                    requestFilePermissions();
                }
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Only the app's own pages get the location
                callback.invoke(origin, !b.y.w.isExternalUrl(origin), false);
            }
        });

        // setting webview's UserAgent
        UrlClassifier.appendAppUserAgent(this.getContext(), webView);

        String userAgent = webView.getSettings().getUserAgentString();
        b.y.w.W();

        // Shown until onPageFinished or onReceivedError hides it.
        this.progressBar = view.findViewById(R.id.progress_web_setting);
        progressBar.setVisibility(View.VISIBLE);
        // Replaces the plain client set earlier. A client that is not a WebClient drops all of the
        // scheme, PDF, sign-in and toolbar handling below.
        webView.setWebViewClient(createWebViewClient());

        // Runs after both clients are installed and the first load has been requested or started.
        onWebViewReady();

        // Returning false leaves the back key unhandled, so normal back navigation still happens;
        // the key-down only restores the brightness.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    resetBrightness();
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Subclass can override when additional initialization is required.
     */
    public void onWebViewReady() {
    }

    public WebViewClient createWebViewClient() {
        return new WebClient();
    }

    /**
     * Builds a chooser over ACTION_GET_CONTENT filtered by the page's accept types, and offers
     * camera capture as an extra initial choice. The capture intent gets an output Uri only when
     * some app can handle it.
     */
    public void openFileChooser() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // The current-millis name, e.g. 1700000000000.jpg, only titles the MediaStore row. The
            // insert returns the content Uri that the camera writes into.
            final String photoFilename = System.currentTimeMillis() + ".jpg";
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.TITLE, photoFilename);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraImageUri = getContext().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        }

        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
        // Multiple selection is allowed only when the page's input is in MODE_OPEN_MULTIPLE.
        contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

        Intent chooserIntent = Intent.createChooser(contentIntent, null);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureIntent });

        // request code 1: file chooser
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Request 1 answers the page's file input. Request 2 delivers a scanned coupon code into the
     * page through JavaScript.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // 1: file chooser
        if (requestCode == 1) {

            // A null callback means the page has already been answered, so a late result is
            // ignored.
            if (filePathCallback != null) {
                // On cancel the page gets null, and the empty MediaStore row prepared for the
                // camera is removed.
                if (resultCode != Activity.RESULT_OK) {
                    filePathCallback.onReceiveValue(null);
                    if (cameraImageUri != null) {
                        getContext().getContentResolver().delete(cameraImageUri, null, null);
                    }
                } else {
                    Uri uri;
                    // A single picked file arrives as intent data. The unused camera row is
                    // deleted so it does not linger in the gallery.
                    if (intent != null && (uri = intent.getData()) != null) {
                        if (cameraImageUri != null) {
                            getContext().getContentResolver().delete(cameraImageUri, null, null);
                        }
                        filePathCallback.onReceiveValue(new Uri[]{uri});
                    } else if (intent != null && intent.getClipData() != null) {
                        // several files picked
                        if (cameraImageUri != null) {
                            getContext().getContentResolver().delete(cameraImageUri, null, null);
                        }
                        // Multiple picks arrive as ClipData. For example, three items give a Uri
                        // array of length three in pick order.
                        Uri[] uris = new Uri[intent.getClipData().getItemCount()];
                        for (int i = 0; i < uris.length; i++) {
                            uris[i] = intent.getClipData().getItemAt(i).getUri();
                        }
                        filePathCallback.onReceiveValue(uris);
                    } else {
                        // With neither data nor ClipData, this is the camera path, where the photo
                        // was written to cameraImageUri.
                        handleFileResult(intent);
                    }

                    // Cleared after every RESULT_OK branch so a second result cannot invoke the
                    // same callback twice.
                    filePathCallback = null;
                }
            }
        // 2: coupon QR scan
        } else if(requestCode == 2) {
            // Missing extras, a missing key or an empty value all leave the page untouched.
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("couponQRScanResult")) {
                String value = intent.getStringExtra("couponQRScanResult");
                if (!TextUtils.isEmpty(value)) {
                    // The value is escaped before it goes into the JavaScript template string
                    // resource, so quotes or line breaks in the scanned text cannot end the string
                    // literal.
                    String taskScript = getString(R.string.coupon_qr_scan_result_set_input_javascript, escapeJavaScriptString(value));
                    webView.evaluateJavascript(taskScript, null);
                }
            }
        }
    }

    private static String escapeJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Returns true if a call was made and the callback was invoked.
     */
    public final boolean handleFileResult(Intent data) {
        // Prefers the returned data Uri and otherwise uses the camera Uri, so the page gets one
        // Uri or null. It needs a non-null filePathCallback, which onActivityResult checks before
        // calling it.
        Uri result = (data == null || data.getData() == null) ? cameraImageUri : data.getData();
        cameraImageUri = result;
        if (result != null) {
            filePathCallback.onReceiveValue(new Uri[]{result});
            return true;
        } else {
            filePathCallback.onReceiveValue(null);
            return false;
        }
    }

    @Override
    public void onPause() {
        // Restores brightness before pausing so leaving the screen never keeps maximum brightness.
        this.resetBrightness();
        super.onPause();
    }

    /**
     * Not cancelable, so the only way out is to confirm it, and confirming code 1005 finishes the
     * activity in onConfirmed.
     */
    public static void showProcessingFailedDialog(WebFragment fragment) {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(fragment, 1005,
                fragment.getString(R.string.processing_failed));
        dialog.setCancelable(false);
        dialog.showDialog(fragment.getFragmentManager());
    }

    //-----------------------------
    // ConfirmDialogFragment.ConfirmListener
    //-----------------------------

    @Override
    public void onConfirmed(final int dialogCode, final int which) {
        // 1005: processing failed dialog
        if(dialogCode == 1005){
            getActivity().finish();
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads funnel into tryShouldOverrideUrlLoading. True means
     * the app handled the URL and the WebView does not load it.
     */
    public class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return tryShouldOverrideUrlLoading(url);
        }

        /**
         * Checks run in this order: app-scheme hosts, tel:, external URLs, .pdf, then the
         * signInWithApple callback; anything else returns false and loads in the WebView. A
         * URISyntaxException skips only the app-scheme block, so the later checks still run.
         */
        public final boolean tryShouldOverrideUrlLoading(String url) {
            b.y.w.debugLog("[WebFragment]Start tryShouldOverrideUrlLoading");
            URI uri;
            try {
                uri = new URI(url);

                b.y.w.debugLog("[WebFragment]url:" + url);
                b.y.w.debugLog("[WebFragment]uri.getScheme():" + uri.getScheme());
                b.y.w.debugLog("[WebFragment]url.getHost():" + uri.getHost());

                // check whether is brightness change
                if (Uri.parse(url).getScheme().equals("mujipassport") && "change_maxbrightness".equals(Uri.parse(url).getHost())) {
                    setMaxBrightness();
                    return true;
                }

                // Except max brightness scheme, reset orignal brightness
                resetBrightness();

                // check whether is webview close scheme
                // web close if created by modal activity, else will return to the previous fragment
                if (Uri.parse(url).getScheme().equals("mujipassport") && "windowclose".equals(Uri.parse(url).getHost())) {
                    // Inside MainActivity the page sits on the nav graph, so both the
                    // NavController back stack and the host's child fragment back stack are
                    // popped. In any other activity, such as a modal, the activity is closed.
                    if (getActivity() != null) {
                        if (getActivity() instanceof MainActivity){
                            CustomNavHostFragment navHostFragment = (CustomNavHostFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                            navHostFragment.getNavController().popBackStack();
                            navHostFragment.getChildFragmentManager().popBackStack();
                        } else {
                            getActivity().finish();
                        }
                    }
                    return true;
                }

                // check whether is prepaid charge scheme
                if (Uri.parse(url).getScheme().equals("mujipassport") && "prepaidcharge".equals(Uri.parse(url).getHost())) {
                    // Opens the prepaid charge screen as a native ModalActivity, passing the
                    // fragment class in the fragmentClass extra.
                    Intent intent = new Intent(getContext(), ModalActivity.class);
                    intent.putExtra("fragmentClass", PrepaidChargeFragment.class);
                    startActivity(intent);
                    return true;
                }

                // check whether is coming from muji
                if (Uri.parse(url).getScheme().equals("mujipassport") && "frommuji".equals(Uri.parse(url).getHost())) {
                    if (getActivity() != null) {
                        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front
                        // and finishes the activities above it, delivering this intent to it
                        // instead of creating a new one. It carries an empty scheme_from_muji
                        // extra, and this page then closes the same way as windowclose.
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("scheme_from_muji", "");
                        startActivity(intent);
                        if (getActivity() instanceof  MainActivity){
                            CustomNavHostFragment navHostFragment = (CustomNavHostFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                            navHostFragment.getNavController().popBackStack();
                            navHostFragment.getChildFragmentManager().popBackStack();
                        } else {
                            getActivity().finish();
                        }
                    }
                    return true;
                }

                // check whether is Coupon List scheme
                // open Coupon list in ModalActivity
                if (Uri.parse(url).getScheme().equals("mujipassport") && "coupons".equals(Uri.parse(url).getHost())) {
                    Intent intent = new Intent(getContext(), ModalActivity.class);
                    intent.putExtra("fragmentClass", CouponListFragment.class);
                    startActivity(intent);
                    return true;
                }

                // product barcode scan (page name search_barcode), opened like the coupon QR scanner
                if (Uri.parse(url).getScheme().equals("mujipassport") && "search_barcode".equals(Uri.parse(url).getHost())) {
                    // Asks for camera permission first. The answer returns as request 1007 in
                    // onRequestPermissionsResult, which opens the same scanner on grant.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1007);
                    } else {
                        showModal(BarcodeScanFragment.class);
                    }
                    return true;
                }

                // Same flow for the coupon scanner: the permission result returns under 1006, and
                // the scanner is started for result code 2.
                if (Uri.parse(url).getScheme().equals("mujipassport") && "coupon_qr_code".equals(Uri.parse(url).getHost())) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1006);
                    } else {
                        openCouponQrScanner();
                    }
                    return true;
                }

            } catch (URISyntaxException e) {
                b.y.w.W();
                e.getLocalizedMessage();

                // For debugging
                if (!"production".equals(AppEnvironment.PRODUCTION.getFlavor())) {
                    DeployGate.logError(e.getLocalizedMessage());
                }
            }
            // Opens the dialer rather than calling. The link is consumed even when no dialer app
            // exists.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            }
            // External URLs leave the WebView through AppUtils.openUrl.
            if (b.y.w.isExternalUrl(url)) {
                AppUtils.openUrl(WebFragment.this.getContext(), getFragmentManager(), url);
                return true;
            }
            // Matches the end of the whole string, so a URL with a query after .pdf falls through
            // to the WebView. When no PDF viewer is installed, the URL is inserted into a viewer
            // URL template resource and opened as a web page instead.
            if (url.endsWith(".pdf")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    // open pdf via third-party viewer in browser
                    Intent intentStartViewDoc = new Intent(Intent.ACTION_VIEW);
                    String thirdPartyViewerWithEncodedUrl = UrlBuilder.resolveUrl(getString(R.string.third_party_web_url_pdf_viewer, url), null);
                    intentStartViewDoc.setDataAndType(Uri.parse(thirdPartyViewerWithEncodedUrl), "text/html");
                    startActivity(intentStartViewDoc);
                }
                return true;

            }
            // The sign-in callback reuses the app scheme, and swapping that scheme for https lets
            // HttpUrl parse the query. When a parameter name repeats, its last value wins in
            // params.
            if (url.startsWith("mujipassport://signInWithApple")) {
                HttpUrl redirectURI = HttpUrl.get(url.replaceFirst("mujipassport", "https"));
                HashMap<String, String> params = new HashMap<>();
                int size = redirectURI.querySize();
                for (int i = 0; i < size; i++) {
                    String key = redirectURI.queryParameterName(i);
                    String value = redirectURI.queryParameterValue(i);
                    params.put(key, value);
                    key = redirectURI.queryParameterName(i);
                    value = redirectURI.queryParameterValue(i);
                    b.y.w.W();
                }
                // server_error is checked before error, and error before success. Every path
                // without a matching state shows the processing-failed dialog.
                if (params.containsKey("server_error")) {
                    showProcessingFailedDialog(WebFragment.this);
                } else if (params.containsKey("error")) {
                    String redirectState = params.get("state");
                    if (!TextUtils.isEmpty(redirectState)) {
                        String appleState = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("appleState", "");
                        //Make sure there are not man-in-the-middle attack to check state
                        if (redirectState.equals(appleState == null ? "" : appleState)) {
                            // authorization ended with an error: close the page
                            getActivity().finish();
                        } else {
                            showProcessingFailedDialog(WebFragment.this);
                        }
                    } else {
                        showProcessingFailedDialog(WebFragment.this);
                    }
                } else {
                    String redirectIdToken = params.get("id_token");
                    String redirectState = params.get("state");
                    // Success needs both id_token and state, and the state must equal the
                    // appleState saved in default shared preferences. A match returns id_token to
                    // the caller with result code 1004 and closes the activity. A missing saved
                    // state becomes empty, so it never equals the non-empty redirect state.
                    if (!TextUtils.isEmpty(redirectIdToken) && !TextUtils.isEmpty(redirectState)) {
                        String appleState = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("appleState", "");
                        String state = (appleState == null || appleState.equals("")) ? "" : appleState;
                        //Make sure there are not man-in-the-middle attack to check state
                        if (redirectState.equals(state)) {
                            Intent intent = new Intent();
                            intent.putExtra("id_token", redirectIdToken);
                            getActivity().setResult(1004, intent);
                            getActivity().finish();
                        } else {
                            appleState = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("appleState", "");
                            // If apple state is mismatch , show processing failed dialog
                            if (appleState != null && !appleState.equals("")) {
                                showProcessingFailedDialog(WebFragment.this);
                            }else{
                                showProcessingFailedDialog(WebFragment.this);
                            }
                        }
                    } else {
                        showProcessingFailedDialog(WebFragment.this);
                    }
                }
                return true;
            }
            // False lets the WebView load the URL itself.
            return false;
        }

        /**
         * Runs for each URL added to history, so brightness and the toolbar follow the current
         * page even when shouldOverrideUrlLoading was not involved.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // check whether is brightness change
            try {
                URI uri = new URI(url);
                if (Uri.parse(url).getScheme().equals("mujipassport") && "change_maxbrightness".equals(Uri.parse(url).getHost())) {
                    setMaxBrightness();
                } else {
                    resetBrightness();
                }
            } catch (URISyntaxException e) {
                b.y.w.W();
                e.getLocalizedMessage();
            }
            if (getContext() != null) {
                // The page type from UrlClassifier selects the toolbar. Product and other detail
                // pages get back, share and close buttons, product lists get their own action bar,
                // and anything else gets the default.
                int nTypPage = UrlClassifier.getPageType(getContext(), url);

                // 最初、ページを開くとき遷移は行われるが、最初はActivity内でトラッキングを行うのでここはトラッキングを行わない
                if (firstLoad) {
                    // Cleared only here, so every later history entry updates the toolbar.
                    firstLoad = false;
                } else if (PageType.ProductDetail.getType() == nTypPage) {
                    // 商品詳細画面の場合
                    b.y.w.W();
                    initToolbar();
                    showBackButton();
                    showShareButton( "", url);
                    showCloseButton();
                } else if (PageType.OtherDetail.getType() == nTypPage) {
                    // その他画面詳細画面の場合
                    b.y.w.W();
                    initToolbar();
                    showBackButton();
                    showShareButton( "", url);
                    showCloseButton();
                } else if (PageType.ProductList.getType() == nTypPage) {
                    b.y.w.W();
                    showProductListActionBar();
                } else {
                    b.y.w.W();
                    showDefaultActionBar();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String address, Bitmap favIcon) {
            // Shown on every page start. onPageFinished or onReceivedError hides it again.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Called before the guard below, so it also runs when the fragment is detached and
            // getContext() returns null.
            onWebPageFinished(getContext(), url);

            // Guarded because a page can finish loading after the fragment has left its activity
            // or lost its view.
            if (getActivity() != null && getView() != null) {
                // A queued URL is loaded only once the current page is fully loaded, then cleared
                // so it loads exactly once.
                if (pendingUrl != null && webView.getProgress() == 100) {
                    webView.loadUrl(pendingUrl);
                    pendingUrl = null;
                }
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // By operator precedence, credentials are supplied for dev or stage commerce pages
            // only outside production, and for stage hotel pages in every flavor. The test looks
            // at getUrl(), the start URL, not at the host argument.
            boolean isRequireAuth = (!"production".equals(AppEnvironment.PRODUCTION.getFlavor())
                                    && (getUrl().contains(getString(R.string.matcher_pattern_url_dev_ec_domain))
                                        || getUrl().contains(getString(R.string.matcher_pattern_url_stage_ec_domain)))
                                    || getUrl().contains(getString(R.string.matcher_pattern_url_stage_hotel_domain)));
            b.y.w.W();
            if (isRequireAuth) {
                String BasicAuthId, BasicAuthPass;
                // Each credential pair comes from string resources: stage commerce first, then
                // stage hotel, and otherwise the dev commerce set.
                if (getUrl().contains(getString(R.string.matcher_pattern_url_stage_ec_domain))) {
                    BasicAuthId = getString(R.string.webview_test_basic_id);
                    BasicAuthPass = getString(R.string.webview_test_basic_pass);
                } else if (getUrl().contains(getString(R.string.matcher_pattern_url_stage_hotel_domain))) {
                    BasicAuthId = getString(R.string.hotel_auth_id);
                    BasicAuthPass = getString(R.string.hotel_auth_password);
                } else {
                    BasicAuthId = getString(R.string.basic_auth_id);
                    BasicAuthPass = getString(R.string.basic_auth_password);
                }

                handler.proceed(BasicAuthId, BasicAuthPass);
            } else {
                // The default handler cancels the request, so the page gets no credentials.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            b.y.w.debugLog("[WebFragment]Start onReceivedError");
            b.y.w.debugLog("[WebFragment]failingUrl:" + failingUrl);
            // The failing page is replaced by about:blank so the WebView's own error page is not
            // shown, then a network error dialog appears. This older overload reports main-frame
            // failures.
            webView.loadUrl("about:blank");
            ConfirmDialogFragment.newInstance(getString(R.string.network_error), getString(R.string.network_error_description)).showDialog(getFragmentManager());
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Only reads the status code; HTTP errors do not interrupt the page.
            super.onReceivedHttpError(view, request, errorResponse);
            
            int code = errorResponse.getStatusCode();
            b.y.w.W();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (!"production".equals(AppEnvironment.PRODUCTION.getFlavor())) {
                handler.proceed();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        /**
         * API 24+ overload; it hands the request URL to the same routing as the string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return tryShouldOverrideUrlLoading(request.getUrl().toString());
        }
    }

    /**
     * The check always uses WRITE_EXTERNAL_STORAGE. On Android 13 and later the request asks for
     * READ_MEDIA_IMAGES instead, and both requests return as 1003.
     */
    public final void requestFilePermissions() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 1003);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
            }
        } else {
            openFileChooser();
        }
    }

    /**
     * Each request asks for one permission, so only the first result is read. An empty array,
     * which means the request was interrupted, counts as denied. Denials in the file chain answer
     * the page with null so its file input is released.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // camera permission for the coupon QR scanner
            case 1006:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCouponQrScanner();
                } else {
                    showErrorMessage(getString(R.string.error_camera_permission));
                }
                break;
            // camera permission for the product barcode scan
            case 1007:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showModal(BarcodeScanFragment.class);
                } else {
                    showErrorMessage(getString(R.string.error_camera_permission));
                }
                break;
            // camera permission for the file chooser
            case 1002:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestFilePermissions();
                } else {
                    showErrorMessage(getString(R.string.error_camera_permission));
                    filePathCallback.onReceiveValue(null);
                }
                break;
            // storage permission for the file chooser
            case 1003:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFileChooser();
                } else {
                    showErrorMessage(getString(R.string.error_storage_permission));
                    filePathCallback.onReceiveValue(null);
                }
                break;
        }
    }

    /**
     * Started for result with code 2 so the scanned value comes back to onActivityResult, which
     * writes it into the page.
     */
    public final void openCouponQrScanner() {

        Intent intent = new Intent(getActivity(), ModalActivity.class);
        intent.putExtra("fragmentClass", CouponQrScanFragment.class);
        // request code 2: coupon QR scan
        startActivityForResult(intent, 2);
    }
}
