/*
 * Tests the shop-follow deep link against a stub server started once for the class. toastOf()
 * follows a link through WebPagesTest to a web screen, opens the ShopInfoFragment page it names
 * and reports the page as finished loading. It then steps the main looper in two parts, before and
 * after the toast's text appears, and returns that text. The second test leaves the screen before
 * the delay ends and expects no text.
 */
package app.myshop.article2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.web.WebPagesTest;

import java.time.Duration;

import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.activity.WebViewActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ApiStubServer;
import server.TestServer;

/** A shop-follow deep link: the shop is followed and its page shows the following toast. */
@RunWith(RobolectricTestRunner.class)
public class ShopInfoFragmentTest {
    static ApiStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Opens the shop page of the link, lets the page finish and returns the toast's text. */
    static String toastOf(String link, String shopUrl) throws Exception {
        // The link must resolve to a web screen that names ShopInfoFragment; its address carries
        // the member's barcode as appvi.
        Intent web = WebPagesTest.followLink(server, link);
        assertEquals(ShopInfoFragment.class, web.getSerializableExtra("fragmentClass"));
        ShopInfoFragment page = (ShopInfoFragment) WebViewActivityTest.open(web);
        assertEquals(shopUrl, page.getUrl());
        // The toast waits for the page to finish loading, so onPageFinished is called by hand with
        // the shop address.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, shopUrl);
        // At 990 ms the text is still empty, so the toast cannot appear before about one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
        assertEquals("", page.messageView.getText().toString());
        // By 2490 ms in all, the text has been set and the toast view is gone again, so the toast
        // has shown and been hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String text = page.messageView.getText().toString();
        assertEquals(View.GONE, page.toastView.getVisibility());
        return text;
    }

    @Test
    public void followLinkFollowsTheShopAndToastsOnItsPage() throws Exception {
        server.myShop.addShop("123456", "Ginza", "http://127.0.0.1:18080/shop/123456");
        assertEquals("You now follow this shop.", toastOf("mujipassport://shopFollow?shopCode=123456&countryCode=TW",
                "http://127.0.0.1:18080/tw/en/shops/123456/?appvi=2000000000009"));
        // The follow is sent to the stub server for member 2000000000009.
        assertTrue(server.myShop.follows("2000000000009").contains("123456"));
        // A second link for the same shop, with the country code in lower case, shows the failure
        // message on the same page address.
        assertEquals("Could not update the followed shops. Please try again.",
                toastOf("mujipassport://shopFollow?shopCode=123456&countryCode=tw", "http://127.0.0.1:18080/tw/en/shops/123456/?appvi=2000000000009"));
    }

    @Test
    public void leavingThePageBeforeItsToastShowsNoToast() throws Exception {
        server.myShop.addShop("654321", "Umeda", "http://127.0.0.1:18080/shop/654321");
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class,
                WebPagesTest.followLink(server, "mujipassport://shopFollow?shopCode=654321&countryCode=TW")).setup();
        ShopInfoFragment page = (ShopInfoFragment) web.get().getSupportFragmentManager().findFragmentByTag("WebViewActivity");
        // The page finishes loading, which starts the toast delay; the screen is then destroyed
        // before the delay runs out.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "http://127.0.0.1:18080/tw/en/shops/654321/?appvi=2000000000009");
        web.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After the full 1500 ms, no text has been set on the destroyed page.
        assertEquals("", page.messageView.getText().toString());
    }
}
