/*
 * Shows the terms of use in a web view, with an optional list of consent checkboxes, and records
 * the user's agreement before sending them on. onCreate loads the terms page and starts
 * initialRequest, whose listener fills the consent list and reveals the agree button. The button
 * either confirms a forced re-agreement from intent data or starts agreementRequest. With no
 * stored barcode, the success path chains registrationListener, barcodeListener and
 * termsAcceptListener to register the account and then opens StoreFollowActivity; with a barcode,
 * mainNavigationListener opens MainActivity. Each step writes its results to the default shared
 * preferences, and every failure re-enables the button and shows a dialog. A separate path answers
 * web file inputs through filePathCallback, a permission check and a camera-or-file chooser.
 */
package net.velnebex.passport.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.y.w;

import com.google.android.material.button.MaterialButton;

import app.AgreementChromeClient;
import app.AgreementWebViewClient;
import app.client.android.core.ContentActivity;
import app.api.AccountApi;
import app.api.AccountRegistrationRequest;
import app.api.ApiCallback;
import app.api.ApiRequest;
import app.api.GeneralListLoader;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.agreement.adapter.ConsentAdapter;
import app.ui.agreement.adapter.ConsentListener;
import app.util.AnalyticsTracker;
import app.util.ApiClient;
import app.url.UrlBuilder;
import app.web.url.UrlClassifier;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.CheckItem;
import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.model.GeneralList;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class AgreementActivity extends ContentActivity implements ConfirmDialogFragment.ConfirmListener {

    /**
     * Request code for every confirm dialog in this class; onConfirmed treats it as a no-op, so
     * dismissing an error or notice keeps the user on this screen.
     */
    private static final int REQUEST_CODE = 200;
    /**
     * Request code of the chooser started by launchImagePicker; onActivityResult only handles
     * results that carry it.
     */
    private static final int IMAGE_REQUEST_CODE = 1;
    /**
     * Permission request code whose grant leads on to the storage permission check and then the
     * picker.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1002;
    /**
     * Permission request code for storage; a grant opens the picker directly.
     */
    private static final int ATTACHMENT_PERMISSION_REQUEST_CODE = 1003;

    public WebView webView;
    /**
     * Callback of a pending web file input; it must get exactly one value, null when nothing is
     * chosen, and is cleared once onActivityResult answers it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Read by launchImagePicker for the accepted MIME types and for single or multiple mode, so it
     * must be set before the picker opens.
     */
    public WebChromeClient.FileChooserParams fileChooserParams;

    public RecyclerView consentRecycler;

    public MaterialButton agreeButton;

    /**
     * Loads the terms list when the screen opens; its listener drives the consent list and may run
     * it again from a reload dialog.
     */
    public GeneralListLoader initialRequest;
    /**
     * Created on each agree tap; the success listeners later read its list to store the terms
     * version and apply date.
     */
    public GeneralListLoader agreementRequest;

    /**
     * Created in registrationListener.onSuccess and used later by barcodeListener, which runs
     * after it in the same chain.
     */
    public AccountApi accountRegistrar;

    public ConsentAdapter consentAdapter;

    /**
     * Terms page address after the appvi parameter is cut off; the reload dialogs load it again.
     */
    public String termsUrl;

    public ConstraintLayout bottomArea;

    /**
     * MediaStore row created before the camera runs; it is deleted when the user cancels or picks
     * a file instead, and otherwise becomes the result.
     */
    public Uri cameraImageUri;

    /**
     * Sizes the web view, loads the terms, wires the agree button and starts the first data load;
     * the button stays hidden until that load succeeds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        Display display = getWindowManager().getDefaultDisplay();

        webView = findViewById(R.id.web_view);
        Point size = new Point();
        display.getSize(size);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        // The web view fills the screen minus the header and the footer; for example, a 1920 px
        // display with a 200 px footer and a 150 px header gives 1570 px.
        params.height = size.y - getResources().getDimensionPixelSize(R.dimen.agreement_footer_height) - getResources().getDimensionPixelSize(R.dimen.header_height);
        webView.setLayoutParams(params);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        // Lets the web view scroll inside the surrounding scroll view.
        webView.setNestedScrollingEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);

        UrlClassifier.appendAppUserAgent(MujiApplication.appContext, webView);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new AgreementChromeClient(this));
        webView.setWebViewClient(new AgreementWebViewClient(this));

        termsUrl = UrlBuilder.buildTrackedUrl(getString(R.string.url_corporate_domain_non_dev), getString(R.string.web_url_terms_and_conditions), false);
        Uri parsedUri = Uri.parse(termsUrl);
        // Android returns false when the parameter is missing or its value is "false" or "0", so
        // only a present, non-false appvi is cut.
        boolean hasAppvi = parsedUri.getBooleanQueryParameter("appvi", false);

        // Cut the "appvi" parameter (and its separator) off the terms URL
        if (hasAppvi) {
            // The index points at the name, and one character earlier is its "?" or "&" separator.
            // For "path?x=1&appvi=2&y=3" the substring from "&appvi" to the end is removed,
            // leaving "path?x=1", so any later parameters go too.
            int queryIndex = termsUrl.indexOf("appvi");

            if (queryIndex != 0) {
                String queryParam = termsUrl.substring(queryIndex - 1);
                termsUrl = termsUrl.replace(queryParam, "");
                w.W();
            }
        }

        webView.loadUrl(termsUrl);

        ScrollView scrollView = findViewById(R.id.agreement_scroll);
        consentAdapter = new ConsentAdapter(MujiApplication.appContext, new ArrayList<>(), webView, scrollView, consentListener);
        consentRecycler = findViewById(R.id.consent_recycler);

        agreeButton = findViewById(R.id.button_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button first stops a second tap from starting a second request;
                // every failure callback re-enables it.
                agreeButton.setEnabled(false);
                showLoading(AgreementActivity.this, true);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this);
                String barcodeNumber = sharedPreferences.getString("barcodeNo", "");
                // Treats a null stored value like an empty one, so the barcode check below sees ""
                // in both cases.
                barcodeNumber = barcodeNumber == null || barcodeNumber.equals("") ? "" : barcodeNumber;

                boolean isBarcodeExists = !TextUtils.isEmpty(barcodeNumber);

                // A forced re-agreement needs no server call: the version and apply date come from
                // the list passed in the intent.
                boolean isVersionUpdateAgreed = isForcedAgreement();
                if (isVersionUpdateAgreed) {
                    showLoading(AgreementActivity.this, false);

                    AgreementActivity activity = AgreementActivity.this;
                    GeneralList generalList = activity.getIntent().getParcelableExtra("generalList");
                    GeneralItem termsGeneralItem = generalList.getGeneralItem();
                    SharedPreferences.Editor versionEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    // The same two keys are written by both server success paths, so every way out
                    // of this screen leaves the accepted version and apply date stored.
                    versionEditor.putString("mujiPassportTermOfUseVersion", termsGeneralItem.version);
                    versionEditor.commit();
                    SharedPreferences.Editor applyDateEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    applyDateEditor.putString("mujiPassportTermOfUseApplyDate", termsGeneralItem.applyDate);
                    applyDateEditor.commit();

                    final Intent mainActivityIntent = new Intent(activity, MainActivity.class);

                    // Deep-link extras win over target, in this order: scheme_shop_code (with
                    // countryCode), then scheme_jan_code, then scheme_from_muji. Only one is
                    // forwarded, and target is forwarded only when none of them is present.
                    boolean hasDeepLink = activity.getIntent().hasExtra("scheme_shop_code")
                            || activity.getIntent().hasExtra("scheme_jan_code")
                            || activity.getIntent().hasExtra("scheme_from_muji");

                    if (hasDeepLink) {

                        if (activity.getIntent().hasExtra("scheme_shop_code")) {
                            mainActivityIntent.putExtra("scheme_shop_code", activity.getIntent().getStringExtra("scheme_shop_code"));
                            mainActivityIntent.putExtra("countryCode", activity.getIntent().getStringExtra("countryCode"));
                        } else if (activity.getIntent().hasExtra("scheme_jan_code")) {
                            mainActivityIntent.putExtra("scheme_jan_code", activity.getIntent().getStringExtra("scheme_jan_code"));
                        } else if (activity.getIntent().hasExtra("scheme_from_muji")) {
                            mainActivityIntent.putExtra("scheme_from_muji", activity.getIntent().getStringExtra("scheme_from_muji"));
                        }
                    } else if (activity.getIntent().hasExtra("target")) {
                        mainActivityIntent.putExtra("target", activity.getIntent().getStringExtra("target"));
                    }

                    // With both flags, an existing MainActivity in the task is brought to the
                    // front and gets this intent, instead of a new copy being stacked on top.
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    activity.startActivity(mainActivityIntent);
                    activity.finish();
                } else {
                    // A stored barcode leads to mainNavigationListener, which only records the
                    // agreement; without one, registrationListener registers the account first.
                    if (isBarcodeExists) {
                        agreementRequest = new GeneralListLoader(getApplicationContext());
                        agreementRequest.callback = mainNavigationListener;
                    } else {
                        agreementRequest = new GeneralListLoader(getApplicationContext());
                        agreementRequest.callback = registrationListener;
                    }

                    agreementRequest.execute();
                }
            }
        });
        // Started after the button is wired, so the listener finds agreeButton and consentAdapter
        // ready; the loading view is shown directly until the load answers.
        initialRequest = new GeneralListLoader(getApplicationContext());
        initialRequest.callback = initialRequestListener;
        initialRequest.execute();
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    /**
     * When a forced re-agreement asks for it, shows a notice whose title counts the list items and
     * whose text is the item's description; this runs on every start while the extra is set.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isForcedAgreement() && getIntent().getBooleanExtra("needsShowForcedAgreementDialog", false)) {
            GeneralList generalList = getIntent().getParcelableExtra("generalList");
            GeneralItem generalItem = generalList.getGeneralItem();
            if (generalItem != null) {
                ConfirmDialogFragment.newInstance(null, REQUEST_CODE,
                        getString(R.string.forced_agreement_dialog_title, generalList.items.size()),
                        generalItem.description).showDialog(getSupportFragmentManager());
            }
        }
    }

    /**
     * Opens the picker at once if write access to external storage is already granted; otherwise
     * it asks, and the flow continues in onRequestPermissionsResult.
     */
    public final void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(MujiApplication.appContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ATTACHMENT_PERMISSION_REQUEST_CODE);
        } else {
            launchImagePicker();
        }
    }

    /**
     * Builds a chooser over documents matching the web input's accepted types and offers camera
     * capture as an extra entry; the result returns to onActivityResult under IMAGE_REQUEST_CODE.
     */
    public void launchImagePicker() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera intent gets an output row only when some app can handle it; otherwise
        // cameraImageUri keeps its previous value.
        if (takePictureIntent.resolveActivity(MujiApplication.appContext.getPackageManager()) != null) {
            // A millisecond timestamp as the title keeps successive captures apart.
            String name = System.currentTimeMillis() + ".jpg";

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.TITLE, name);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

            // Inserting the row first gives the camera a target to write into, because
            // EXTRA_OUTPUT needs a URI before the capture starts.
            cameraImageUri = MujiApplication.appContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        }

        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("*/*");
        fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
        // Multiple selection is allowed only when the web input asked for it.
        fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

        Intent mediaIntent = Intent.createChooser(fileIntent, null);
        // Lists the camera intent alongside the document apps in one chooser.
        mediaIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});

        startActivityForResult(mediaIntent, IMAGE_REQUEST_CODE);
    }

    /**
     * Answers the pending web file input once, choosing between a single picked file, several
     * picked files and the camera output.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMAGE_REQUEST_CODE && filePathCallback != null) {
            // WebChromeClient expects a value even on cancel, so null is delivered, and the empty
            // camera row is removed.
            if (resultCode != Activity.RESULT_OK) {
                filePathCallback.onReceiveValue(null);
                if (cameraImageUri != null) {
                    MujiApplication.appContext.getContentResolver().delete(cameraImageUri, null, null);
                }
                return;
            }

            if (data != null) {
                Uri result = data.getData();

                if (result != null) {
                    // A picked document replaces the camera output, so the pre-created row would
                    // stay empty and is deleted.
                    if (cameraImageUri != null) {
                        MujiApplication.appContext.getContentResolver().delete(cameraImageUri, null, null);
                    }
                    filePathCallback.onReceiveValue(new Uri[]{result});
                } else if (data.getClipData() != null) {
                    // Several picked files: the camera row is unused as well.
                    if (cameraImageUri != null) {
                        MujiApplication.appContext.getContentResolver().delete(cameraImageUri, null, null);
                    }
                    // Copies each ClipData item's URI in order; for example, three picked files
                    // give a three-element array.
                    Uri[] results = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                    filePathCallback.onReceiveValue(results);
                } else {
                    // With no URI and no clip data, the camera wrote to its own output, so the
                    // result falls back to that row.
                    deliverFileChooserResult(data);
                }
            } else {
                deliverFileChooserResult(data);
            }
            // Cleared so that a later result cannot answer the same input twice.
            filePathCallback = null;
        }
    }

    /**
     * Delivers the intent's URI, or the camera row when the intent carries none, and returns true;
     * with neither, it delivers null and returns false. Callers must hold a non-null
     * filePathCallback.
     */
    public final boolean deliverFileChooserResult(Intent intent) {
        Uri resultUri = intent == null || intent.getData() == null ? cameraImageUri : intent.getData();
        // Keeps the delivered URI so it is still known after the call.
        cameraImageUri = resultUri;
        if (resultUri != null) {
            filePathCallback.onReceiveValue(new Uri[]{resultUri});
            return true;
        }
        filePathCallback.onReceiveValue(null);
        return false;
    }

    /**
     * Second link of the registration chain: stores the barcode, the auth key and the agreed flag
     * from the registration response, then asks accountRegistrar to record the terms acceptance
     * through termsAcceptListener.
     */
    public ApiCallback barcodeListener = new ApiCallback() {
        @Override
        public void onError(int error) {
            w.W();
            AgreementActivity.showLoading(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            ConfirmDialogFragment.newInstance(null, REQUEST_CODE, getString(R.string.api_error_message_failed))
                    .showDialog(getSupportFragmentManager());
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            w.W();
            try {
                // getString throws JSONException when a key is missing, which skips all later
                // writes and the accept call.
                String fetchedBarcodeNumber = jsonObject.getString("barcodeNo");
                SharedPreferences.Editor barcodeEditor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                barcodeEditor.putString("barcodeNo", fetchedBarcodeNumber);
                // commit writes synchronously, so the values are on disk before the next request
                // reads them.
                barcodeEditor.commit();

                // The response's app_auth_salt is stored under app_auth_key.
                String fetchedAuthKey = jsonObject.getString("app_auth_salt");
                SharedPreferences.Editor authKeyEditor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                authKeyEditor.putString("app_auth_key", fetchedAuthKey);
                authKeyEditor.commit();

                SharedPreferences.Editor agreeEditor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                agreeEditor.putBoolean("isAgree", true);
                agreeEditor.commit();

                accountRegistrar.load(termsAcceptListener, false);
            } catch (Exception e) {
                w.W();
                e.getLocalizedMessage();
            }
        }

        @Override
        public void onFailure(String message) {
            w.W();
            AgreementActivity.showLoading(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            ConfirmDialogFragment.newInstance(null, REQUEST_CODE, getString(R.string.api_error_message_failed))
                    .showDialog(getSupportFragmentManager());
        }
    };

    /**
     * Handles the load started in onCreate; both failure callbacks offer a non-cancellable reload
     * that requests the page again and re-runs initialRequest.
     */
    public ApiRequest.ApiCallback initialRequestListener = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int errorCode) {
            w.W();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AgreementActivity.this);
            alertDialog.setTitle(R.string.network_error);
            alertDialog.setMessage(R.string.network_error_description);
            alertDialog.setPositiveButton(R.string.reload_string, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    webView.loadUrl(termsUrl);
                    // The same loader object is executed again and keeps this listener.
                    initialRequest.execute();
                    AgreementActivity.showLoading(AgreementActivity.this, true);
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
            AgreementActivity.showLoading(AgreementActivity.this, false);
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            w.W();
            GeneralList generalList = initialRequest.getGeneralList();
            if (generalList != null) {
                GeneralItem generalItem = generalList.getGeneralItem();
                if (generalItem != null) {
                    List<CheckItem> consentItemList = generalItem.getCheckItems();
                    // Only a non-empty consent list fills the recycler; a missing list, a missing
                    // item or an empty list falls back to the compact footer.
                    if (consentItemList != null && consentItemList.size() > 0) {
                        consentAdapter.itemListener = new ConsentAdapter.ItemListener() {
                        };

                        // items is set on the class, so every ConsentAdapter shares this list.
                        ConsentAdapter.items = consentItemList;
                        consentRecycler.setLayoutManager(new LinearLayoutManager(MujiApplication.appContext));
                        consentRecycler.setHasFixedSize(true);
                        consentRecycler.setAdapter(consentAdapter);
                        consentRecycler.getAdapter().notifyDataSetChanged();
                    } else {
                        AgreementActivity.adjustFooterLayout(AgreementActivity.this);
                    }
                } else {
                    AgreementActivity.adjustFooterLayout(AgreementActivity.this);
                }
            } else {
                AgreementActivity.adjustFooterLayout(AgreementActivity.this);
            }

            // Reached on every success branch, so the button shows only once the terms data has
            // loaded.
            agreeButton.setVisibility(View.VISIBLE);

            AgreementActivity.showLoading(AgreementActivity.this, false);
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AgreementActivity.this);
            alertDialog.setTitle(R.string.network_error);
            alertDialog.setMessage(R.string.network_error_description);
            alertDialog.setPositiveButton(R.string.reload_string, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    webView.loadUrl(termsUrl);
                    initialRequest.execute();
                    AgreementActivity.showLoading(AgreementActivity.this, true);
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
            AgreementActivity.showLoading(AgreementActivity.this, false);
        }
    };

    /**
     * First link of the registration chain after agreeing: sends a registration request with the
     * stored device token, and its answer goes to barcodeListener.
     */
    public ApiRequest.ApiCallback registrationListener = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int error) {
            w.W();
            AgreementActivity.showLoading(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            ConfirmDialogFragment.newInstance(null, REQUEST_CODE, getString(R.string.api_error_message_failed))
                    .showDialog(getSupportFragmentManager());
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            w.W();
            accountRegistrar = new AccountApi(AgreementActivity.this);
            AccountApi accountApi = accountRegistrar;
            String registUrl = UrlBuilder.buildLocalizedUrl(accountApi.context.getString(R.string.url_corporate_domain),
                    accountApi.context.getString(R.string.api_regist_account_app));
            Context apiContext = accountApi.context;
            RequestParams requestParams = new ApiParamsBuilder(apiContext).build();
            String deviceToken = PreferenceManager.getDefaultSharedPreferences(ApiParamsBuilder.appContext)
                    .getString("deviceTolen", "");
            // Null and empty both become "", so the parameter is always a string.
            deviceToken = deviceToken == null || deviceToken.equals("") ? "" : deviceToken;
            requestParams.values.put("deviceToken", deviceToken);
            String loggedDeviceToken = PreferenceManager.getDefaultSharedPreferences(ApiParamsBuilder.appContext)
                    .getString("deviceTolen", "");
            w.debugLog("registAccount deviceToken:" + (loggedDeviceToken != null && !loggedDeviceToken.equals("") ? loggedDeviceToken : ""));
            // The chain continues from this request into barcodeListener.
            new ApiClient(MujiApplication.instance).execute(new AccountRegistrationRequest(accountApi, requestParams, registUrl, barcodeListener));
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();
            AgreementActivity.showLoading(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            ConfirmDialogFragment.newInstance(null, REQUEST_CODE, getString(R.string.api_error_message_failed))
                    .showDialog(getSupportFragmentManager());
        }
    };

    /**
     * Final link of the registration chain: tags analytics with the new barcode, stores the terms
     * version and apply date, then opens StoreFollowActivity and passes target on.
     */
    public ApiCallback termsAcceptListener = new ApiCallback() {
        @Override
        public void onError(int error) {
            w.W();
            AgreementActivity.showLoading(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            ConfirmDialogFragment.newInstance(null, REQUEST_CODE, getString(R.string.api_error_message_failed))
                    .showDialog(getSupportFragmentManager());
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            w.W();
            Context context = AgreementActivity.this.getApplicationContext();
            AnalyticsTracker analyticsTracker = new AnalyticsTracker(context);
            String barcodeNumber = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this.getApplicationContext())
                    .getString("barcodeNo", "");
            barcodeNumber = barcodeNumber == null || barcodeNumber.equals("") ? "" : barcodeNumber;
            analyticsTracker.setUserId(barcodeNumber);

            GeneralList generalList = agreementRequest.getGeneralList();
            if (generalList != null) {
                GeneralItem generalItem = generalList.getGeneralItem();
                // Both fields must be non-empty; otherwise the previously stored values stay
                // unchanged.
                if (generalItem != null && !TextUtils.isEmpty(generalItem.version) && !TextUtils.isEmpty(generalItem.applyDate)) {
                    SharedPreferences.Editor versionEditor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    versionEditor.putString("mujiPassportTermOfUseVersion", generalItem.version);
                    versionEditor.commit();
                    SharedPreferences.Editor applyDateEditor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    applyDateEditor.putString("mujiPassportTermOfUseApplyDate", generalItem.applyDate);
                    applyDateEditor.commit();
                }
            }

            Intent intent = new Intent(AgreementActivity.this, StoreFollowActivity.class);
            if (getIntent().hasExtra("target")) {
                intent.putExtra("target", getIntent().getStringExtra("target"));
            }
            startActivity(intent);
            finish();
        }

        @Override
        public void onFailure(String message) {
            w.W();
            AgreementActivity.showLoading(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            ConfirmDialogFragment.newInstance(null, REQUEST_CODE, getString(R.string.api_error_message_failed))
                    .showDialog(getSupportFragmentManager());
        }
    };

    /**
     * Success path for a user who already has a barcode: records the agreement and the terms
     * version, then opens MainActivity with any target.
     */
    public ApiRequest.ApiCallback mainNavigationListener = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int error) {
            w.W();
            AgreementActivity.showLoading(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            ConfirmDialogFragment.newInstance(null, REQUEST_CODE, getString(R.string.api_error_message_failed))
                    .showDialog(getSupportFragmentManager());
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            w.W();
            AgreementActivity.showLoading(AgreementActivity.this, false);

            // isAgree is written whether or not the list carries a valid version.
            SharedPreferences.Editor agreeEditor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
            agreeEditor.putBoolean("isAgree", true);
            agreeEditor.commit();
            GeneralList generalList = agreementRequest.getGeneralList();
            if (generalList != null) {
                GeneralItem generalItem = generalList.getGeneralItem();
                if (generalItem != null && !TextUtils.isEmpty(generalItem.version) && !TextUtils.isEmpty(generalItem.applyDate)) {
                    SharedPreferences.Editor versionEditor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    versionEditor.putString("mujiPassportTermOfUseVersion", generalItem.version);
                    versionEditor.commit();
                    SharedPreferences.Editor applyDateEditor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    applyDateEditor.putString("mujiPassportTermOfUseApplyDate", generalItem.applyDate);
                    applyDateEditor.commit();
                }
            }

            Intent intent = new Intent(AgreementActivity.this, MainActivity.class);
            if (getIntent().hasExtra("target")) {
                intent.putExtra("target", getIntent().getStringExtra("target"));
            }
            startActivity(intent);
            finish();
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();
            AgreementActivity.showLoading(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            ConfirmDialogFragment.newInstance(null, REQUEST_CODE, getString(R.string.api_error_message_failed))
                    .showDialog(getSupportFragmentManager());
        }
    };

    public ConsentListener consentListener = new ConsentListener() {
    };

    /**
     * Toggles the shared loading overlay; it is static so the anonymous listeners can call it with
     * the activity.
     */
    public static void showLoading(AgreementActivity activity, boolean isShowLoading) {
        View viewLoading = activity.findViewById(R.id.loading);
        viewLoading.setVisibility(isShowLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Used when there are no consent checkboxes: enables the agree button at once and reshapes the
     * bottom area into a centred button row. Its height is the footer minus the header, so a 200
     * px footer and a 150 px header give 50 px, with side padding from agreement_button_margin.
     */
    public static void adjustFooterLayout(AgreementActivity activity) {
        activity.agreeButton.setEnabled(true);
        activity.bottomArea = activity.findViewById(R.id.agreement_bottom_area);
        ViewGroup.MarginLayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams) activity.bottomArea.getLayoutParams();
        constraintLayoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.agreement_footer_height)
                - activity.getResources().getDimensionPixelSize(R.dimen.header_height);
        activity.bottomArea.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.agreement_button_margin), 0,
                activity.getResources().getDimensionPixelSize(R.dimen.agreement_button_margin), 0);
        activity.bottomArea.setLayoutParams(constraintLayoutParams);
        activity.agreeButton.setGravity(Gravity.CENTER);
    }

    /**
     * True only when the forcedAgreement extra is true and a generalList extra is present; the
     * click handler and onStart check this before reading that list.
     */
    public final boolean isForcedAgreement() {
        boolean isVersionUpdateAgreed = getIntent().getBooleanExtra("forcedAgreement", false);
        return isVersionUpdateAgreed && getIntent().hasExtra("generalList");
    }

    /**
     * Back is ignored while the web view has history or during a forced re-agreement; otherwise
     * the screen just finishes.
     */
    @Override
    public void onBackPressed() {
        // getPreviousPageUrl steps the web view back when it has a previous page, so back stays
        // on this screen.
        String previousPageUrl = UrlClassifier.getPreviousPageUrl(webView);

        if (!TextUtils.isEmpty(previousPageUrl)) {
            return;
        }

        // A forced re-agreement cannot be left with back.
        if (isForcedAgreement()) {
            return;
        }

        finish();
    }

    /**
     * Continues the picker flow after a grant, and on denial shows a message and releases the
     * pending web input with null. The value -1 marks no error, so unknown request codes do
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int errorMessageResourceIdentifier = -1;
        switch (requestCode) {

            case CAMERA_PERMISSION_REQUEST_CODE:
                // An empty grant array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                } else {
                    errorMessageResourceIdentifier = R.string.error_camera_permission;
                }
                break;
            case ATTACHMENT_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImagePicker();
                } else {
                    errorMessageResourceIdentifier = R.string.error_storage_permission;
                }
                break;
        }

        if (errorMessageResourceIdentifier != -1) {
            ConfirmDialogFragment.newInstance(null, REQUEST_CODE, getString(errorMessageResourceIdentifier))
                    .showDialog(getSupportFragmentManager());
            filePathCallback.onReceiveValue(null);
        }
    }

    /**
     * Every dialog in this class uses REQUEST_CODE, so confirming one does nothing; other codes
     * send the user to IntroductionActivity and close this screen.
     */
    @Override
    public void onConfirmed(int requestCode, int position) {
        switch (requestCode) {
            case REQUEST_CODE:
                break;
            default:
                startActivity(new Intent(this, IntroductionActivity.class));
                finish();
                break;
        }
    }
}
