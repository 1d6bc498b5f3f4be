/*
 * Robolectric tests of two web screens against the stub server on port 18080. followLink seeds a
 * signed-in member and makes ActivityManager report a task and a running PassportMainService, so
 * the deep link is handled as for a running app. It then replays each started intent by hand, from
 * SchemeActivity to MainActivity and from MainActivity to WebViewActivity. The product test checks
 * the loaded URL, the share and back buttons, link handling in the WebViewClient and geolocation
 * prompts in the WebChromeClient. The help test reaches its page from the already-linked dialog of
 * the linking web screen.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import app.coupon.view.CouponListFragment;
import app.ui.dialog.AlreadyConnectedDialogFragment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.SchemeActivity;
import net.velnebex.passport.android.service.PassportMainService;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.activity.WebViewActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.ApiStubServer;
import server.Member;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/** The product page of a JAN code deep link (while the app runs) and the help page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.History.class)
public class WebPagesTest {
    /**
     * Shared by both tests and started once for the class.
     */
    static ApiStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the app until it starts the screen, and returns that screen's intent. */
    public static Intent nextStarted(Application app, Class<?> screen) throws InterruptedException {
        // Each round takes the next recorded start and drops it if it is for another screen. It
        // then sleeps 20 ms and advances the looper by 100 ms, so delayed posts also run. After
        // 1000 rounds it gives null.
        for (int i = 0; i < 1000; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return next;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    /** Follows a mujipassport:// link while the app runs (its service is up) to the web page it opens. */
    public static Intent followLink(ApiStubServer server, String link) throws InterruptedException {
        Application app = ApplicationProvider.getApplicationContext();
        // The fixed barcode 2000000000009 with salt9 is the member the product URLs below carry as
        // appvi.
        server.members.put("2000000000009", new Member("2000000000009", "salt9", "1234"));
        // The agreement keys are set along with the credentials, as for a member who has accepted
        // the terms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barcodeNo", "2000000000009")
                .putString("app_auth_key", "salt9").putBoolean("isAgree", true).putString("mujiPassportTermOfUseVersion", "1").commit();
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // One running task and a running PassportMainService are what make the app count as
        // already running.
        shadowOf(am).setTasks(List.of(new ActivityManager.RunningTaskInfo()));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PassportMainService.class);
        shadowOf(am).setServices(List.of(running));
        // MainActivity must exist first, so the intent SchemeActivity starts for it can be
        // delivered through newIntent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("target", "5")).setup();
        Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // Robolectric only records starts, so SchemeActivity's intent is replayed into the running
        // MainActivity by hand.
        main.newIntent(nextStarted(app, MainActivity.class));
        // Gives null if MainActivity never starts the web screen within nextStarted's rounds.
        return nextStarted(app, WebViewActivity.class);
    }

    @Test
    public void janCodeLinkOpensTheSignedInProductPage() throws Exception {
        Intent web = followLink(server, "mujipassport://productDetail?janCode=4901234567894");
        // The deep link starts WebViewActivity hosting ProductDetailFragment.
        assertEquals(ProductDetailFragment.class, web.getSerializableExtra("fragmentClass"));
        ProductDetailFragment page = (ProductDetailFragment) WebViewActivityTest.open(web);
        // The product URL: the locale prefix, the JAN code from the link, and appvi.
        String product = "http://127.0.0.1:18080/tw/en/products/detail/4901234567894?appvi=2000000000009";
        // The page loads through auto_login with the barcode, a token of word characters, and the
        // product URL encoded as redirect.
        assertTrue(WebViewActivityTest.loaded(page), WebViewActivityTest.loaded(page).matches("http://127\\.0\\.0\\.1:18080/auto_login\\?barcode_no=2000000000009&token=\\w+&redirect="
                + URLEncoder.encode(product, StandardCharsets.UTF_8)));
        // The header shares the product page; its links open the app's screens; back steps
        // through the pages, then closes.
        page.getActivity().findViewById(R.id.actionbar_right_button).performClick();
        // The share button starts a chooser whose wrapped intent carries the product URL as its
        // text.
        Intent share = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertEquals(product, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // A link with the app's scheme and // is taken over (true) and opens the coupon list in
        // its own screen.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "mujipassport://coupons"));
        assertEquals(CouponListFragment.class, shadowOf((Application) ApplicationProvider.getApplicationContext())
                .getNextStartedActivity().getSerializableExtra("fragmentClass"));
        // Without the double slash, the link is not taken over.
        assertFalse(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "mujipassport:coupons"));
        // The product site may have the location, another site may not.
        boolean[] allowed = new boolean[2];
        // The lambda is the geolocation callback, and each origin's answer lands in its own slot.
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:18080/", (origin, allow, retain) -> allowed[0] = allow);
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com/", (origin, allow, retain) -> allowed[1] = allow);
        // Allowed for the stub server's origin and refused for the other one.
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
        // Two history entries let the first back step to the previous page.
        shadowOf(page.webView).pushEntryToHistory(product);
        shadowOf(page.webView).pushEntryToHistory("http://127.0.0.1:18080/tw/en/products/detail/4547?appvi=2000000000009");
        page.getActivity().findViewById(R.id.buttonBack).performClick();
        // The first back went to the previous page and left the screen open; with no history left,
        // the next back finishes it.
        assertEquals(product, page.webView.getUrl());
        assertFalse(page.getActivity().isFinishing());
        page.getActivity().findViewById(R.id.buttonBack).performClick();
        assertTrue(page.getActivity().isFinishing());
    }

    @Test
    public void alreadyLinkedHelpOpensTheHelpPage() throws Exception {
        WebViewActivityTest.loggedInToday();
        // The linking page is app.coupon.view.WebPageFragment opened with login_type 2. The help
        // page later is this package's WebPageFragment, a different class.
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, new Intent(ApplicationProvider.getApplicationContext(), ModalActivity.class)
                .putExtra("fragmentClass", app.coupon.view.WebPageFragment.class).putExtra("login_type", 2)).setup().get();
        FragmentManager screens = modal.getSupportFragmentManager().findFragmentByTag("ModalActivity").getChildFragmentManager();
        app.coupon.view.WebPageFragment linking = (app.coupon.view.WebPageFragment) screens.findFragmentById(R.id.content);
        WebView linkView = linking.getView().findViewById(R.id.webView);
        // The linked_already=sns link makes the linking page show AlreadyConnectedDialogFragment
        // under the tag "DialogFragment".
        shadowOf(linkView).getWebViewClient().shouldOverrideUrlLoading(linkView, "mujipassport://link?linked_already=sns");
        shadowOf(Looper.getMainLooper()).idle();
        AlreadyConnectedDialogFragment dialog = (AlreadyConnectedDialogFragment) linking.getFragmentManager().findFragmentByTag("DialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's transaction run before the content is looked up again.
        shadowOf(Looper.getMainLooper()).idle();

        // Looked up again in R.id.content, where the help page replaced the linking one.
        Fragment shown = screens.findFragmentById(R.id.content);
        // If the shown fragment is not the help page, the failure message names its class.
        assertTrue(String.valueOf(shown), shown instanceof WebPageFragment);
        WebPageFragment help = (WebPageFragment) shown;
        // The help page loads /help/ on the stub server directly, with no auto_login step.
        assertEquals("http://127.0.0.1:18080/help/", WebViewActivityTest.loaded(help));
        shadowOf(help.webView).pushEntryToHistory("http://127.0.0.1:18080/help/");
        shadowOf(help.webView).pushEntryToHistory("http://127.0.0.1:18080/help/sns");
        // Back steps from /help/sns to /help/ and leaves the screen open; the close button then
        // finishes it.
        modal.findViewById(R.id.buttonBack).performClick();
        assertEquals("http://127.0.0.1:18080/help/", help.webView.getUrl());
        assertFalse(modal.isFinishing());
        modal.findViewById(R.id.actionbar_close_button).performClick();
        assertTrue(modal.isFinishing());
    }
}
