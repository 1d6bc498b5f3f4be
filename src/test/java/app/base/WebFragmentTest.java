package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.barcode.BarcodeDetailFragment;
import app.barcode.BarcodeScanFragment;
import app.coupon.view.CouponListFragment;
import app.coupon.view.CouponQrScanFragment;
import app.prepaid.charge.PrepaidChargeFragment;
import app.ui.dialog.ConfirmDialogFragment;
import app.web.ProductDetailFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Arrays;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.activity.WebViewActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import tw.com.mujipassport.android.app.R;

/** The app links inside a page, the page's file input and errors (no request leaves the device). */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    Application app;
    WebFragment page;

    @Before
    public void openAPage() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        WebViewActivityTest.loggedInToday();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appleState", "st1").commit();
        page = (WebFragment) WebViewActivityTest.open(WebViewActivity.createWebViewIntent(app, "http://127.0.0.1:18080/tw/en/news/", null, null));
    }

    boolean tap(String url) {
        return shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
    }

    Intent started(Class<?> screen) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Answers the page's permission request as the system does after the member's choice. */
    void answer(boolean grant) {
        ShadowActivity.IntentForResult request;
        do request = shadowOf(page.getActivity()).getNextStartedActivityForResult();
        while (!String.valueOf(request.intent.getAction()).endsWith("REQUEST_PERMISSIONS"));
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (grant) shadowOf(app).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(page.getActivity()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The next screen the page started for a result, past the system's permission dialogs. */
    ShadowActivity.IntentForResult startedForResult() {
        ShadowActivity.IntentForResult next;
        do next = shadowOf(page.getActivity()).getNextStartedActivityForResult();
        while (next.intent.getAction() != null && next.intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return next;
    }

    @Test
    public void appLinksOpenTheirScreens() {
        assertTrue(tap("mujipassport://change_maxbrightness"));
        assertEquals(1f, page.getActivity().getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(tap("http://127.0.0.1:18080/tw/en/news/2"));
        assertEquals(-1f, page.getActivity().getWindow().getAttributes().screenBrightness, 0f);

        assertTrue(tap("mujipassport://prepaidcharge"));
        assertEquals(PrepaidChargeFragment.class, started(ModalActivity.class).getSerializableExtra("fragmentClass"));
        assertTrue(tap("mujipassport://coupons"));
        assertEquals(CouponListFragment.class, started(ModalActivity.class).getSerializableExtra("fragmentClass"));
        assertFalse(tap("mujipassport:coupons"));
        assertTrue(tap("http://127.0.0.1:18080/files/menu.pdf"));
        assertEquals("http://127.0.0.1:18080/pdf/viewer?url=http://127.0.0.1:18080/files/menu.pdf",
                shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:1/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.getFragmentManager().findFragmentByTag("DialogFragment") instanceof ConfirmDialogFragment);

        assertTrue(tap("mujipassport://frommuji"));
        Intent main = started(MainActivity.class);
        assertTrue(main.hasExtra("scheme_from_muji"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
        assertTrue(page.getActivity().isFinishing());
    }

    @Test
    public void headerFollowsThePageTypeAsTheMemberBrowses() {
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        View share = page.getActivity().findViewById(R.id.actionbar_right_button);
        client.doUpdateVisitedHistory(page.webView, "http://127.0.0.1:18080/tw/en/news/", false);
        assertEquals(View.GONE, share.getVisibility());
        client.doUpdateVisitedHistory(page.webView, "http://127.0.0.1:18080/tw/en/products/detail/4547", false);
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, page.getActivity().findViewById(R.id.actionbar_close_button).getVisibility());
        client.doUpdateVisitedHistory(page.webView, "http://127.0.0.1:18080/tw/en/products/search/tea", false);
        assertEquals(View.GONE, share.getVisibility());
    }

    @Test
    public void appleSignInRedirectHandsBackTheIdTokenOfItsOwnState() throws Exception {
        page = (WebFragment) WebViewActivityTest.open(new Intent(app, WebViewActivity.class)
                .putExtra("WEB_VIEW_URL", "http://127.0.0.1:18080/apple/auth").putExtra("fragmentClass", BarcodeDetailFragment.class));
        assertEquals("http://127.0.0.1:18080/apple/auth", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(tap("mujipassport://signInWithApple?state=other&id_token=t0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.getFragmentManager().findFragmentByTag("DialogFragment"));
        assertFalse(page.getActivity().isFinishing());

        assertTrue(tap("mujipassport://signInWithApple?state=st1&id_token=tok1"));
        assertEquals(1004, shadowOf(page.getActivity()).getResultCode());
        assertEquals("tok1", shadowOf(page.getActivity()).getResultIntent().getStringExtra("id_token"));
        assertTrue(page.getActivity().isFinishing());
    }

    @Test
    public void couponQrCodeAsksForTheCameraAndHandsTheScanToThePage() {
        assertTrue(tap("mujipassport://coupon_qr_code"));
        answer(true);
        ShadowActivity.IntentForResult scan = startedForResult();
        assertEquals(CouponQrScanFragment.class, scan.intent.getSerializableExtra("fragmentClass"));
        shadowOf(page.getActivity()).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("couponQRScanResult", "AB-1'"));
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("e.value='AB\\u002d1\\u0027'"));
    }

    @Test
    public void fileInputAsksForCameraAndStorageThenHandsTheChosenFilesToThePage() {
        Uri[][] given = new Uri[1][];
        int[] mode = {WebChromeClient.FileChooserParams.MODE_OPEN};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode[0]; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        assertTrue(shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, uris -> given[0] = uris, params));
        assertEquals(Manifest.permission.CAMERA, shadowOf(page.getActivity()).getLastRequestedPermission().requestedPermissions[0]);
        answer(true);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(page.getActivity()).getLastRequestedPermission().requestedPermissions[0]);
        answer(true);
        ShadowActivity.IntentForResult chooser = startedForResult();
        Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertFalse(files.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(page.getActivity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/7")));
        assertEquals("content://media/photo/7", given[0][0].toString());

        // A multiple-file input gets each file the member picked.
        mode[0] = WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, uris -> given[0] = uris, params);
        answer(true);
        chooser = startedForResult();
        assertTrue(chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData two = ClipData.newRawUri(null, Uri.parse("content://media/photo/8"));
        two.addItem(new ClipData.Item(Uri.parse("content://media/photo/9")));
        Intent picked = new Intent();
        picked.setClipData(two);
        shadowOf(page.getActivity()).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertEquals("[content://media/photo/8, content://media/photo/9]", Arrays.toString(given[0]));

        // The page's own site may have the location, another site may not.
        boolean[] allowed = new boolean[2];
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:18080/", (origin, allow, retain) -> allowed[0] = allow);
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com/", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
    }

    /** A preview frame (NV21) showing the EAN-13 code in the middle. */
    static byte[] frame(String code, int width, int height) throws Exception {
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 400, 120);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) nv21[(y + (height - bars.getHeight()) / 2) * width + x + (width - bars.getWidth()) / 2] = 0;
            }
        }
        return nv21;
    }

    @Test
    public void searchBarcodeLinkScansAProductAndOpensItsPage() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        assertTrue(tap("mujipassport://search_barcode"));
        answer(true);
        Intent modal = started(ModalActivity.class);
        assertEquals(BarcodeScanFragment.class, modal.getSerializableExtra("fragmentClass"));

        ModalActivity activity = Robolectric.buildActivity(ModalActivity.class, modal).setup().get();
        BarcodeScanFragment scan = (BarcodeScanFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.content);
        for (SurfaceHolder.Callback callback : shadowOf(scan.scanner).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(scan.scanner.getHolder());
        }
        Camera camera = scan.scanner.camera;
        Camera.Parameters size = camera.getParameters();
        size.setPreviewSize(640, 480);
        camera.setParameters(size);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(camera).invokePreviewCallback(frame("4901234567894", 640, 480));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        Fragment shown = scan.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(String.valueOf(shown), shown instanceof ProductDetailFragment);
        assertEquals("4901234567894", shown.getArguments().getString("jan_code"));
        WebView product = shown.getView().findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:18080/tw/en/products/detail/4901234567894", shadowOf(product).getLastLoadedUrl());
    }
}
