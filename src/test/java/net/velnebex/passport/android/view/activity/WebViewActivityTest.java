/*
 * Opens WebViewActivity through createWebViewIntent and checks three things: which page fragment
 * each URL gets, which URL finally loads, and how back and close behave. The History shadow
 * reports full progress and answers canGoBackOrForward from its own back/forward list. Each test
 * starts with a member both in preferences and on the shared stub server. The last_date_auto_login
 * preference decides whether a page first goes through the auto_login redirect. The helpers await,
 * open, loggedInToday and loaded are public statics so other tests can use them.
 */
package net.velnebex.passport.android.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.base.WebFragment;
import app.settings.SettingsTestKit;
import app.settings.SupportFragment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.velnebex.passport.android.view.fragment.webview.OtherDetailWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.OtherListWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.ProductDetailWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.ProductListWebViewFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import server.ApiStubServer;
import server.Member;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/** Web pages opened through WebViewActivity's intent builders, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.History.class)
public class WebViewActivityTest {
    /**
     * Robolectric's WebView, which can also tell whether it can step back or forward n pages, and
     * whose pages load in full.
     */
    @Implements(WebView.class)
    public static class History extends ShadowWebView {
        /**
         * Fixed at 100, so every page reads as fully loaded.
         */
        @Implementation
        protected int getProgress() {
            return 100;
        }

        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // The target index is the current index plus steps. With three entries and the current
            // index at 2, steps -1 gives 1 (true) and steps -3 gives -1 (false).
            int target = copyBackForwardList().getCurrentIndex() + steps;
            return target >= 0 && target < copyBackForwardList().getSize();
        }
    }

    /**
     * Page base on the stub server's local port; tests append paths under it.
     */
    static final String SITE = "http://127.0.0.1:18080/tw/en";
    static ApiStubServer server;
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs before each test, so the member is back on the server and in preferences even after a
     * test clears the server's members.
     */
    @Before
    public void member() {
        app = ApplicationProvider.getApplicationContext();
        server.members.put("2000000000009", new Member("2000000000009", "salt9", "1234"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barcodeNo", "2000000000009")
                .putString("app_auth_key", "salt9").commit();
    }

    /**
     * Polls up to 1000 times, 20 ms apart (about 20 seconds), draining the main looper each round.
     * It returns quietly if the condition never holds, leaving the caller's assertions to fail.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the intent and waits for the page's first load; returns the shown fragment. */
    public static Fragment open(Intent intent) throws InterruptedException {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The activity adds its page under the tag "WebViewActivity". The helper returns a plain
        // Fragment so callers can check the concrete class.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("WebViewActivity");
        WebView webView = page.getView().findViewById(R.id.webView);
        // The first load may wait on an asynchronous step such as the auto-login call, so the
        // helper waits until any URL has loaded.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return page;
    }

    /** As after today's auto-login: pages load at once. */
    public static void loggedInToday() {
        // Stores today in the yyyy/MM/dd form, so the next page skips the auto_login redirect.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit()
                .putString("last_date_auto_login", new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date())).commit();
    }

    public static String loaded(Fragment page) {
        return shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void pageTypePicksTheScreenAndTheFirstPageOfTheDayLogsIn() throws Exception {
        String product = SITE + "/products/detail/4547";
        Fragment page = open(WebViewActivity.createWebViewIntent(app, product, "Linen shirt", null));
        assertTrue(page instanceof ProductDetailWebViewFragment);
        assertEquals("Linen shirt", page.getArguments().getString("share_title"));
        // The redirect is the page URL with appvi set to the barcode, URL-encoded. In the pattern
        // below, the token is matched as any run of word characters.
        String redirect = URLEncoder.encode(product + "?appvi=2000000000009", StandardCharsets.UTF_8);
        assertTrue(loaded(page), loaded(page).matches("http://127\\.0\\.0\\.1:18080/auto_login\\?barcode_no=2000000000009&token=\\w+&redirect=" + redirect));
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        // The successful auto-login records today's date, which is why the later opens in this
        // test load the page directly.
        assertEquals(today, PreferenceManager.getDefaultSharedPreferences(app).getString("last_date_auto_login", ""));

        // The same day, pages load at once; an appvi already there is kept.
        page = open(WebViewActivity.createWebViewIntent(app, SITE + "/shops/123456/news/7?appvi=1", "News", null));
        assertTrue(page instanceof OtherDetailWebViewFragment);
        assertEquals(SITE + "/shops/123456/news/7?appvi=1", loaded(page));
        assertEquals(loaded(page), page.getArguments().getString("share_url"));
        // A path under /products/search/ gives the list screen, where /products/detail/ gave the
        // detail screen.
        assertTrue(open(WebViewActivity.createWebViewIntent(app, SITE + "/products/search/tea", null, null)) instanceof ProductListWebViewFragment);
        page = open(WebViewActivity.createWebViewIntent(app, SITE + "/news/", null, null));
        assertEquals(OtherListWebViewFragment.class, page.getClass());
        // A URL with no appvi gets ?appvi= plus the barcode appended.
        assertEquals(SITE + "/news/?appvi=2000000000009", loaded(page));
    }

    @Test
    public void supportTermsLinkLoadsTheTermsThenTheirAnchor() throws Exception {
        SupportFragment support = SettingsTestKit.open(SupportFragment.class);
        // The click waits until the support screen holds its terms anchor script, since that
        // script is what loads after the terms page finishes.
        SettingsTestKit.waitFor(() -> support.termsAnchorScript != null);
        support.getView().findViewById(R.id.support_terms_of_service).performClick();
        WebFragment page = (WebFragment) open(shadowOf(app).getNextStartedActivity());
        assertEquals(OtherListWebViewFragment.class, page.getClass());
        assertEquals("http://127.0.0.1:18080/terms/", page.getUrl());
        // onPageFinished is invoked by hand because the shadow WebView renders nothing. The client
        // then loads the anchor script as the last URL.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, page.getUrl());
        assertEquals("javascript:location.hash='terms';", loaded(page));
    }

    @Test
    public void aFailedAutoLoginLoadsThePageAndIsTriedAgain() throws Exception {
        // With no member on the server, auto-login fails. The page still loads with appvi, and the
        // date stays empty so the next page tries again.
        server.members.clear();
        Fragment page = open(WebViewActivity.createWebViewIntent(app, SITE + "/events/spring", null, null));
        assertEquals(SITE + "/events/spring?appvi=2000000000009", loaded(page));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("last_date_auto_login", ""));
    }

    @Test
    public void backStepsThroughTheWebHistoryThenCloses() throws Exception {
        loggedInToday();
        WebFragment page = (WebFragment) open(WebViewActivity.createWebViewIntent(app, SITE + "/events/spring", null, null));
        WebViewActivity activity = (WebViewActivity) page.getActivity();
        // Three pushed entries leave the shadow history at index 2, so History.canGoBackOrForward
        // allows two steps back.
        shadowOf(page.webView).pushEntryToHistory(SITE + "/events/spring");
        shadowOf(page.webView).pushEntryToHistory(SITE + "/events/summer");
        shadowOf(page.webView).pushEntryToHistory(SITE + "/events/autumn");

        // The toolbar back button and the system back each step one page back while history
        // allows. Back on the first entry finishes the activity.
        activity.findViewById(R.id.buttonBack).performClick();
        assertEquals(SITE + "/events/summer", page.webView.getUrl());
        activity.onBackPressed();
        assertEquals(SITE + "/events/spring", page.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A fresh activity is used to check the close button on its own, since the first one is
        // already finishing.
        page = (WebFragment) open(WebViewActivity.createWebViewIntent(app, SITE + "/events/spring", null, null));
        page.getActivity().findViewById(R.id.actionbar_close_button).performClick();
        assertTrue(page.getActivity().isFinishing());
    }
}
