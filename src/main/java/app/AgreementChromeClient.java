/*
 * Routes the terms page's file-input requests into the activity's permission flow, holding the
 * page's callback on the activity until a file (or none) can be returned.
 */
package app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import net.velnebex.passport.android.AgreementActivity;

/**
 * File input on the terms page: keeps the page's callback and chooser settings on the activity,
 * then asks for the camera or goes on to the storage check, which opens the picker.
 */
public class AgreementChromeClient extends WebChromeClient {
    public final AgreementActivity activity;

    public AgreementChromeClient(AgreementActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
        // Both are stored before any prompt, because the answer to the camera request arrives
        // later in the activity's permission result, not in this method.
        activity.filePathCallback = callback;
        activity.fileChooserParams = fileChooserParams;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA},
                    AgreementActivity.CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            activity.requestStoragePermission();
        }
        // true tells the web view the chooser is handled, so the stored callback must later be
        // given a value, null to cancel.
        return true;
    }
}
