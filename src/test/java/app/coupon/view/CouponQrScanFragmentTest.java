/*
 * Carries a coupon code from a camera frame back into a web page. A WebViewActivity is opened, its
 * web view client is handed the coupon_qr_code app link, and the intent started for a result is
 * used to build the ModalActivity that hosts CouponQrScanFragment. The OpenedCamera shadow records
 * the Camera the scanner opens, so the test can wait for its preview and feed it a frame. The
 * result the modal finishes with is then passed back to the web activity, which must write the
 * code into the page by JavaScript.
 */
package app.coupon.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import app.base.WebFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * A page's coupon_qr_code link opens the scanner; a camera frame holding a QR code goes back to the
 * page's input as text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CouponQrScanFragmentTest.OpenedCamera.class)
public class CouponQrScanFragmentTest {

    /** The device camera as Robolectric gives it, remembering the one opened. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Set on every open call, so it holds the camera opened most recently.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera.open so the camera behaves as Robolectric's does, and only
            // adds the record.
            return last = ShadowCamera.open(cameraId);
        }
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round; on
     * timeout it returns without failing.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search of the view tree that returns the first TextureView found, or null when
     * there is none; the preview surface is found by its type rather than by an id.
     */
    static TextureView surfaceIn(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextureView found = surfaceIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aScannedQrCodeGoesBackIntoThePage() throws Exception {
        // The camera permission is granted and a back-facing camera is registered at id 0 before
        // the scanner's activity is built.
        shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        FragmentActivity web = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createWebViewIntent(
                ApplicationProvider.getApplicationContext(), "http://127.0.0.1:18080/tw/en/coupon_entry", null, null)).setup().get();
        WebFragment page = (WebFragment) web.getSupportFragmentManager().getFragments().get(0);
        // The app link goes straight to the web view client, as a link followed inside the page
        // would.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "mujipassport://coupon_qr_code");
        ShadowActivity.IntentForResult scan = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(CouponQrScanFragment.class, scan.intent.getSerializableExtra("fragmentClass"));

        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, scan.intent).setup().get();
        TextureView surface = surfaceIn(modal.getWindow().getDecorView());
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        // Setting a texture and calling the listener by hand is what brings the scanner to open
        // the camera, which the wait below looks for.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());
        waitFor(() -> OpenedCamera.last != null && ((ShadowCamera) Shadow.extract(OpenedCamera.last)).isPreviewing());

        // One preview frame (its luminance plane) with the QR code in the middle.
        Camera.Size size = OpenedCamera.last.getParameters().getPreviewSize();
        // The code's side is half the preview height, so it fits inside the frame both ways.
        BitMatrix code = new QRCodeWriter().encode("COUPON0042", BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        // Sized as a YUV 4:2:0 preview buffer: width*height luminance bytes followed by half as
        // many chroma bytes. For example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 255, so the background reads as white and only the code's dark
        // modules are set to 0.
        java.util.Arrays.fill(frame, (byte) 255);
        // The code is centred. With a 640x480 preview the code is 240 px square, so left = (640 -
        // 240) / 2 = 200 and top = (480 - 240) / 2 = 120.
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Row-major index into the luminance plane: row top+y starts at (top+y)*width.
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        // Up to five frames are fed, each followed by a wait for the modal to finish, so a single
        // frame that yields no result does not end the attempt.
        for (int i = 0; i < 5 && !modal.isFinishing(); i++) {
            ((ShadowCamera) Shadow.extract(OpenedCamera.last)).invokePreviewCallback(frame);
            waitFor(modal::isFinishing);
        }
        assertTrue(modal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(modal).getResultCode());
        Intent result = shadowOf(modal).getResultIntent();
        assertEquals("COUPON0042", result.getStringExtra("couponQRScanResult"));

        // The scan intent is used as the request when the result is delivered, and the page's last
        // JavaScript must set an input's value to the code.
        shadowOf(web).receiveResult(scan.intent, Activity.RESULT_OK, result);
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("e.value='COUPON0042'"));
    }
}
