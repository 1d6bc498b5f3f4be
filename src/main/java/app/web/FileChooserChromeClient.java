/*
 * Handles the WebView's geolocation prompts and file inputs for ProductDetailFragment. For a file
 * input it stores the callback and parameters on the fragment and starts a chain of steps: the
 * camera permission (request code 1002), then the storage permission (1003), and finally the image
 * picker. The fragment's onRequestPermissionsResult moves each step forward.
 */
package app.web;

import static android.Manifest.permission.CAMERA;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import b.y.w;

/**
 * ファイル選択ロジックのカスタマイズ
 */
public class FileChooserChromeClient extends WebChromeClient {
    public final ProductDetailFragment fragment;

    public FileChooserChromeClient(ProductDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants geolocation to the app's own pages only. Passing false means the answer is not
        // remembered.
        callback.invoke(origin, !w.isExternalUrl(origin), false);
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> callback,
                                     FileChooserParams fileChooserParams) {
        // コールバックを保存する
        fragment.fileCallback = callback;

        // ファイル選択のパラメータを保存する
        fragment.fileChooserParams = fileChooserParams;
        // The camera permission is checked first because the picker offers a camera entry. When it
        // is already granted, the chain goes straight on to the storage check.
        int permissionCheck = ContextCompat.checkSelfPermission(fragment.getContext(), CAMERA);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // カメラ権限を取得する
            fragment.requestPermissions(new String[]{CAMERA}, 1002);
        } else {
            fragment.requestStoragePermission();
        }
        // Returning true tells the WebView that the fragment now owns the callback.
        // onActivityResult or onRequestPermissionsResult later hands it a result or null.
        return true;
    }

}
