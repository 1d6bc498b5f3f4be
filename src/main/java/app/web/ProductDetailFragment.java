/*
 * Shows a product detail page in a WebView, chosen by the jan_code argument, and wires the other
 * classes of this package around it. onViewCreated sets up the WebView. It then either runs the
 * auto-login through LoginApi, whose AutoLoginCallback loads the resulting page, or loads the
 * product URL directly. PageWebViewClient and FileChooserChromeClient report navigation and file
 * inputs back through this class's public fields and methods. A file upload runs through camera
 * permission, storage permission, a chooser and onActivityResult, with fileCallback,
 * fileChooserParams and cameraImageUri carrying state between those steps.
 */
package app.web;

import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.api.login.LoginApi;
import app.base.BaseFragment;
import app.util.AppUtils;
import app.common.AppEnvironment;
import app.data.AppDataCleaner;
import app.core.common.lib.ui.page.BackHandlingPage;
import app.ui.dialog.SingleChoiceDialogFragment;
import app.url.UrlBuilder;
import app.web.url.UrlClassifier;

import tw.com.mujipassport.android.app.R;

/**
 * ProductDetailFragment<br>
 *     商品詳細のfragment<br>
 */
public class ProductDetailFragment extends BaseFragment implements SingleChoiceDialogFragment.ChoiceListener,
        BackHandlingPage {

    /**
     * Assigned in onViewCreated and read directly by AutoLoginCallback and PageWebViewClient, so
     * it is null until the view exists.
     */
    public WebView webView;
    /**
     * The pending file-input callback, stored by FileChooserChromeClient. onActivityResult answers
     * it for request code 1 and sets it to null only after a RESULT_OK result.
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * Parameters of the pending file input. launchImagePicker reads the accept types and the mode
     * from it, so it must be set before the picker opens.
     */
    public WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Content URI that launchImagePicker creates in MediaStore for the camera shot.
     * resolveFileResult may replace it with a URI from the chooser. onActivityResult deletes it
     * when the user cancels or picks other files.
     */
    public Uri cameraImageUri;
    /**
     * Stays true until the first history update, so the first page keeps the bar set in
     * onScreenShown.
     */
    public boolean firstLoad = true;

    public final String getProductUrl() {
        Bundle arg = getArguments();
        // Formats the jan_code argument into web_url_product_detail, then
        // UrlBuilder.buildTrackedUrl combines it with url_corporate_domain, passing true. The
        // fragment's arguments must be set before this is called.
        String productUrl = getString(R.string.web_url_product_detail, arg.getString("jan_code"));
        String url = UrlBuilder.buildTrackedUrl(getString(R.string.url_corporate_domain), productUrl, true);
        return url;
    }

    public final void requestStoragePermission() {
        // ストレージ権限を確認する
        // From API 33 storage access is granted as READ_MEDIA_IMAGES; WRITE_EXTERNAL_STORAGE is never
        // granted there.
        String storagePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? READ_MEDIA_IMAGES : WRITE_EXTERNAL_STORAGE;
        // With storage already granted, the picker opens at once. Otherwise request code 1003
        // sends the answer to onRequestPermissionsResult, which opens the picker only if the
        // permission is granted.
        if (ContextCompat.checkSelfPermission(getContext(), storagePermission)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{storagePermission}, 1003);
        } else {
            launchImagePicker();
        }
    }

    /**
     * 写真を撮るかファイルから選択する
     */
    public void launchImagePicker() {

        // カメラを見つける
        Intent captureIntent =
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // カメラで撮った画像を収容できるＵＲＩを作成する
        if (captureIntent.resolveActivity(getContext()
                .getPackageManager()) != null) {
            // A millisecond timestamp gives each capture its own title, for example
            // 1234567890123.jpg.
            String filename = System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The row is inserted before the camera starts, so the camera has a target to write to
            // through EXTRA_OUTPUT. The row exists even if the user cancels, which is why
            // onActivityResult deletes it in that case.
            cameraImageUri = getContext().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        }

        // 他のファイルを選択するIntentを作る
        Intent filesIntent =
                new Intent(Intent.ACTION_GET_CONTENT);
        filesIntent.addCategory(Intent.CATEGORY_OPENABLE);
        filesIntent.setType("*/*");
        String [] acceptTypes = fileChooserParams.getAcceptTypes();
        filesIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
        // Multiple selection is allowed only when the input asks for MODE_OPEN_MULTIPLE; the
        // chosen files then come back as ClipData.
        filesIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                fileChooserParams.getMode() ==
                        WebChromeClient.FileChooserParams.
                                MODE_OPEN_MULTIPLE);

        // ピッカーを作る
        Intent chooserIntent = Intent.createChooser(filesIntent, null);
        // The camera intent appears as an extra entry in the chooser. Request code 1 ties the
        // result to onActivityResult.
        Intent[] initialIntents = {captureIntent};
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

        // ピッカーを表示する
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Handles a result that has neither a single URI nor ClipData. A data URI, if present,
     * replaces cameraImageUri; otherwise the camera URI created earlier is taken as the photo.
     * Returns true when a URI was delivered and false after sending null.
     */
    public final boolean resolveFileResult(Intent data) {
        if (data != null
                && data.getData() != null) {
            cameraImageUri = data.getData();
        }
        if (cameraImageUri != null) {
            fileCallback.onReceiveValue(new Uri[]{cameraImageUri});
            return true;
        } else {
            fileCallback.onReceiveValue(null);
            return false;
        }
    }

    public final void setProgressVisible(View contentView, boolean isLoading) {
        if (contentView == null) {
            return;
        }

        // The view is set to GONE rather than INVISIBLE, so a hidden spinner takes no layout
        // space.
        View progress = contentView.findViewById(R.id.progress_web_setting);
        progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleBack() {
        // A non-empty previous-page URL leaves the screen open; only when there is no previous
        // page does Back finish the activity. Both paths report the event as handled.
        String prev = UrlClassifier.getPreviousPageUrl(webView);
        if (!TextUtils.isEmpty(prev)) {
            return true;
        }
        getActivity().finish();
        return true;
    }

    @Override
    public void onScreenShown() {
        final Bundle arg = getArguments();
        final String productName = arg.getString("product_name");
        final String shareUrl = arg.getString("share_url");
        initToolbar();
        showBackButton();
        showCloseButton();
        // The share title is the product_name argument. The share link is share_url when it is
        // non-empty, and otherwise the product URL.
        showShareButton(productName, TextUtils.isEmpty(shareUrl) ? getProductUrl() : shareUrl);
    }

    @Override
    public void onChoiceSelected(int dialogId, int index, String title) {
        // Only dialog 1 with the first choice opens the current page through AppUtils.
        if (dialogId == 1 && index == 0) {
            AppUtils.openUrl(getContext(),
                    getFragmentManager(),
                    webView.getUrl());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the chooser from launchImagePicker, is handled. A null fileCallback
        // means no file input is waiting.
        if (requestCode != 1) {
            return;
        }

        if (fileCallback == null) {
            return;
        }

        // Any result other than RESULT_OK counts as a cancel: the input receives null and the
        // unused camera row is removed.
        if (resultCode != Activity.RESULT_OK) {
            fileCallback.onReceiveValue(null);
            // カメラで写真を撮ったら、キャンセルしたらゴミファイルを削除する
            if (cameraImageUri != null) {
                getContext().getContentResolver().delete(cameraImageUri, null, null);
            }
            return;
        }

        // A result comes in one of three shapes: a single data URI for one picked file, ClipData
        // for several, or neither for a photo written to cameraImageUri. For example, picking two
        // files gives ClipData with 2 items, so chosenUris has length 2.
        if (data != null && data.getData() != null) {
            Uri singleUri = data.getData();
            // カメラで写真を撮ったら、撮った写真をゴミに変化する
            if (cameraImageUri != null) {
                getContext().getContentResolver().delete(cameraImageUri, null, null);
            }
            fileCallback.onReceiveValue(new Uri[]{singleUri});
        } else if (data != null && data.getClipData() != null) {
            // Several files were chosen, so the camera entry is unused as well.
            if (cameraImageUri != null) {
                getContext().getContentResolver().delete(cameraImageUri, null, null);
            }
            Uri[] chosenUris = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < chosenUris.length; i++) {
                chosenUris[i] = data.getClipData().getItemAt(i).getUri();
            }
            fileCallback.onReceiveValue(chosenUris);
        } else {
            // The result has no URI, so resolveFileResult falls back to the camera URI.
            resolveFileResult(data);
        }
        // Cleared so that a later result with code 1 is ignored until FileChooserChromeClient
        // stores a new callback.
        fileCallback = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View contentView = getView();
        if (contentView == null) {
            return;
        }

        // WebViewの表示設定処理
        webView = contentView.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // The date is formatted as yyyy/MM/dd in AppEnvironment.LOCALE and compared as a string
        // with the last successful auto-login date. Auto-login is tried on the first view of a day
        // and again on later views until one succeeds.
        String currentDate = new SimpleDateFormat("yyyy/MM/dd" ,AppEnvironment.LOCALE).format(new Date());
        LoginApi loginHelper = new LoginApi(getContext());
        AppDataCleaner prefs = AppDataCleaner.INSTANCE;

        // If the stored date differs, AutoLoginCallback loads the page once the login finishes. If
        // it matches today, the product URL loads directly.
        if (!currentDate.equals(prefs.getString(getContext(), "last_date_auto_login"))) {
            loginHelper.autoLogin(
                    getProductUrl(),
                    new AutoLoginCallback(this, loginHelper, prefs, currentDate)
            );
        } else {
            webView.loadUrl(getProductUrl());
        }

        // A wide viewport with overview mode fits the page to the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setOnKeyListener(new BackKeyListener(this));
        UrlClassifier.appendAppUserAgent(getContext(), webView);

        // ページ移動のインタセプトする
        setProgressVisible(contentView, true);
        // The spinner is shown up front, and PageWebViewClient hides it in onPageFinished.
        // FileChooserChromeClient routes file inputs into this fragment.
        webView.setWebViewClient(new PageWebViewClient(this));
        webView.setWebChromeClient(new FileChooserChromeClient(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The back and close buttons belong to the activity's layout, so the listeners are
        // attached through getActivity(). The back button follows the same rule as handleBack.
        getActivity().findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String prev = UrlClassifier.getPreviousPageUrl(webView);
                if (!TextUtils.isEmpty(prev)) {
                    return;
                }
                getActivity().finish();
            }
        });

        getActivity().findViewById(R.id.actionbar_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return inflater.inflate(R.layout.webview, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen restores any brightness that a change_maxbrightness link raised.
        resetBrightness();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1002 is the camera request from FileChooserChromeClient, and 1003 is the storage request
        // from requestStoragePermission. A grant moves on to the next step; a denial, including an
        // empty grantResults, shows an error and answers the file input with null.
        switch(requestCode) {
            case 1002:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 外部ファイル読み込み権限の取得
                    requestStoragePermission();
                } else {
                    showErrorMessage(getString(R.string.error_camera_permission));
                    fileCallback.onReceiveValue(null);
                }
                break;
            case 1003:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImagePicker();
                } else {
                    showErrorMessage(getString(R.string.error_storage_permission));
                    fileCallback.onReceiveValue(null);
                }
                break;
        }
    }
}
