package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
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

/** The product page of a JAN code deep link, while the app runs, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.History.class)
public class ProductDetailFragmentTest {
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
        server.members.put("2000000000009", new Member("2000000000009", "salt9", "1234"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barcodeNo", "2000000000009")
                .putString("app_auth_key", "salt9").putBoolean("isAgree", true).putString("mujiPassportTermOfUseVersion", "1").commit();
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setTasks(List.of(new ActivityManager.RunningTaskInfo()));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PassportMainService.class);
        shadowOf(am).setServices(List.of(running));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("target", "5")).setup();
        Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        main.newIntent(nextStarted(app, MainActivity.class));
        return nextStarted(app, WebViewActivity.class);
    }

    @Test
    public void janCodeLinkOpensTheSignedInProductPage() throws Exception {
        Intent web = followLink(server, "mujipassport://productDetail?janCode=4901234567894");
        assertEquals(ProductDetailFragment.class, web.getSerializableExtra("fragmentClass"));
        ProductDetailFragment page = (ProductDetailFragment) WebViewActivityTest.open(web);
        String product = "http://127.0.0.1:18080/tw/en/products/detail/4901234567894?appvi=2000000000009";
        assertTrue(WebViewActivityTest.loaded(page), WebViewActivityTest.loaded(page).matches("http://127\\.0\\.0\\.1:18080/auto_login\\?barcode_no=2000000000009&token=\\w+&redirect="
                + URLEncoder.encode(product, StandardCharsets.UTF_8)));
        // The header shares the product page; back steps through the pages, then closes.
        assertEquals(View.VISIBLE, page.getActivity().findViewById(R.id.actionbar_right_button).getVisibility());
        shadowOf(page.webView).pushEntryToHistory(product);
        shadowOf(page.webView).pushEntryToHistory("http://127.0.0.1:18080/tw/en/products/detail/4547?appvi=2000000000009");
        page.getActivity().findViewById(R.id.buttonBack).performClick();
        assertEquals(product, page.webView.getUrl());
        assertFalse(page.getActivity().isFinishing());
        page.getActivity().findViewById(R.id.buttonBack).performClick();
        assertTrue(page.getActivity().isFinishing());
    }
}
