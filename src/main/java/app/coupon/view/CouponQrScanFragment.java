/*
 * Scans QR codes with the camera and returns the first new decoded text to the host activity as
 * its result. onCreateView finds the DecoratedBarcodeView, and onViewCreated limits decoding to QR
 * and starts continuous decoding. onResume and onPause resume and pause the scanner view.
 * scanCallback skips repeats by comparing with scannedResult, then finishes the activity with the
 * text.
 */
package app.coupon.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import b.y.w;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

import app.base.BaseFragment;
import tw.com.mujipassport.android.app.R;

public class CouponQrScanFragment extends BaseFragment {

    /** After result has been received for scan */
    public String scannedResult;

    /**
     * Set in onCreateView, which runs before onViewCreated uses it; onResume and onPause check for
     * null in case no view exists.
     */
    public DecoratedBarcodeView barcodeView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override public void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // only decode QR codes
        final List<BarcodeFormat> supportedBarcodeFormatList =
                Arrays.asList(BarcodeFormat.QR_CODE);

        BarcodeView bv = barcodeView.getBarcodeView();
        bv.setDecoderFactory(new DefaultDecoderFactory(supportedBarcodeFormatList));

        // Extras read by initializeFromIntent: camera 0, an empty prompt, no beep and a locked
        // orientation.
        Intent intent = new Intent();
        intent.putExtra("SCAN_CAMERA_ID", 0);
        intent.putExtra("PROMPT_MESSAGE", "");
        intent.putExtra("BEEP_ENABLED", false);
        intent.putExtra("SCAN_ORIENTATION_LOCKED", true);

        barcodeView.initializeFromIntent(intent);

        // decode continuously and pass every result to scanCallback
        barcodeView.decodeContinuous(scanCallback);
    }

    public final BarcodeCallback scanCallback = new BarcodeCallback() {
        @Override public void barcodeResult(BarcodeResult result) {
            // Prevent duplicate scans
            if (result.getText() != null && !result.getText().equals(scannedResult)) {

                w.W();

                // Stored before the activity check, so a result seen while detached still counts
                // as a repeat later.
                scannedResult = result.getText();
                barcodeView.setStatusText(result.getText());

                if (getActivity() != null) {
                    // return result
                    Intent intent = new Intent();
                    // The caller reads the decoded text under the key couponQRScanResult, with
                    // RESULT_OK.
                    intent.putExtra("couponQRScanResult", result.getText());
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        }

        @Override public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.fragment_coupon_qr_scan, container, false);
        barcodeView = rootView.findViewById(R.id.decoratedBarcodeView);
        return rootView;
    }

    @Override public void onScreenShown() {
        initToolbar();
        // header setting
        showToolbar();

    }
}
