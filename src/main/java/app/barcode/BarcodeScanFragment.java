/*
 * Runs the back camera as a barcode scanner and, once a code is read, plays a frame animation and
 * opens a product detail screen for it. onCreate picks the camera index, and onCreateView builds
 * the BarcodeScanner view with that index and a result listener. onResume starts scanning, and
 * onPause releases the camera and clears the scanner's decoder, listener and pending runnables.
 * The scanner field is set only in onCreateView, so onResume and onPause expect the view to exist
 * already.
 */
package app.barcode;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.base.BaseFragment;
import app.util.AnalyticsTracker;
import app.util.BarcodeScanner;
import app.web.ProductDetailFragment;

import com.google.zxing.Result;

import tw.com.mujipassport.android.app.R;

/**
 * カメラを起動し、バーコード読み取りを行うフラグメント.
 */
public class BarcodeScanFragment extends BaseFragment {

  // スキャナーオブジェクト
  public BarcodeScanner scanner = null;

  // カメラID
  public int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

  /**
   * Passes null for the last two navigateTo arguments, where the login navigation in
   * LinkButtonClickListener passes a fragment and a request code.
   */
  public static void showProductDetail(BarcodeScanFragment fragment, Fragment next, Bundle bundle) {
    fragment.navigateTo(next, bundle, null, null);
  }

  @Override
  public void onPause() {
    super.onPause();
    // カメラを解放
    Camera camera = scanner.camera;
    // The camera is stopped, its preview callback cleared and then released, because a Camera that
    // is not released cannot be opened again by this or any other app.
    if (camera != null) {
      camera.stopPreview();
      scanner.camera.setPreviewCallback(null);
      scanner.camera.release();
      scanner.camera = null;
    }
    scanner.decoder = null;
    scanner.scanListener = null;
    // Pending auto-focus and decode runnables are removed from the scanner view's handler and
    // their fields cleared, so no focus or decode step runs after the pause.
    scanner.getHandler().removeCallbacks(scanner.autoFocusRunnable);
    scanner.autoFocusRunnable = null;
    scanner.getHandler().removeCallbacks(scanner.decodeRunnable);
    scanner.decodeRunnable = null;
  }

  @Override
  public void onResume() {
    Context context = getContext();
    AnalyticsTracker tracker = new AnalyticsTracker(context);
    String pageAlias = getString(R.string.page_name_search_barcode,
            getString(R.string.adobe_country_code));
    c.c.a.a.PageTracker.trackPage(tracker, getActivity(), pageAlias);
    super.onResume();
    // Scanning restarts only after super.onResume(), following the page-view tracking.
    scanner.startScanning();
  }

  /**
   * ツールバーのスタイルを設定する。
   */
  @Override
  public void onScreenShown() {
    initToolbar();

    String title = getString(R.string.page_title_scan_barcode);
    String accessibilityTitle = getString(R.string.accessibility_page_title_scan_barcode);
    setToolbarTitle(title, accessibilityTitle);
    showToolbar();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // カメラID取得
    boolean didGetId = false;
    // Takes the first camera index whose facing is back, so with cameras 0 (front) and 1 (back)
    // cameraId becomes 1.
    final int cams = Camera.getNumberOfCameras();
    final Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < cams; i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        cameraId = i;
        didGetId = true;
        break;
      }
    }
    // With no back-facing camera there is nothing to scan, so the hosting activity is finished.
    if (!didGetId) {
      getActivity().finish();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {

    // 表示レイアウト等を設定
    View rootView = getActivity().getLayoutInflater().inflate(
        R.layout.scan_barcode, container, false);
    // Listener runs for each decoded barcode and hands the result to the product detail screen.
    BarcodeScanner.BarcodeListener listener = new BarcodeScanner.BarcodeListener() {
      @Override
      public void onBarcodeScanned(final Result result) {
        // A result may arrive after the fragment has lost its activity or view, and then it is
        // dropped.
        if (getActivity() == null || getView() == null) {
          return;
        }
        // The barcode_frame background is cast to AnimationDrawable, so it must be an
        // animation-list drawable.
        final AnimationDrawable frameAnimation =
            (AnimationDrawable) getView().findViewById(R.id.barcode_frame)
                .getBackground();
        frameAnimation.start();
        // The 500 ms delay lets the frame animation play before navigation, and Handler() posts to
        // the looper of the thread running this callback.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Bundle bundle = new Bundle();
            // Only the scanned text is real data; the category list, product name and share URL
            // are sent as null or empty placeholders.
            bundle.putString("jan_code", result.getText());
            bundle.putStringArrayList("all_category_string", null);
            bundle.putString("product_name", "");
            bundle.putString("share_url", "");

            ProductDetailFragment nextFragment =
                    new ProductDetailFragment();
            showProductDetail(BarcodeScanFragment.this, nextFragment, bundle);

          }
        }, 500);
      }
    };
    // The scanner gets the scan area view, the current display rotation and the cameraId chosen in
    // onCreate.
    scanner = new BarcodeScanner(getActivity(),
        rootView.findViewById(R.id.barcode_scan_area),
        getActivity().getWindowManager().getDefaultDisplay().getRotation(),
        cameraId);
    scanner.setScanBarcodeListener(listener);

    ConstraintLayout layout = rootView.findViewById(R.id.barcode_layout);
    // The scanner is itself a view and is added as a child of barcode_layout.
    layout.addView(scanner);
    return rootView;
  }
}
