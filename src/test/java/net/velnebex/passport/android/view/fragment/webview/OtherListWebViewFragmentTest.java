package net.velnebex.passport.android.view.fragment.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import app.settings.SettingsTestKit;
import app.settings.SupportFragment;

import net.velnebex.passport.android.view.activity.WebViewActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ApiStubServer;
import tw.com.mujipassport.android.app.R;

/** The terms page from the support screen: a list page that then moves to the terms' anchor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.History.class)
public class OtherListWebViewFragmentTest {
    static ApiStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SettingsTestKit.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void termsLinkLoadsTheTermsThenTheirAnchor() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        SettingsTestKit.signIn(server, app);
        SupportFragment support = SettingsTestKit.open(SupportFragment.class);
        SettingsTestKit.waitFor(() -> support.termsUrl != null);
        support.getView().findViewById(R.id.support_terms_of_service).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(OtherListWebViewFragment.class, web.getSerializableExtra("fragmentClass"));

        OtherListWebViewFragment page = (OtherListWebViewFragment) WebViewActivityTest.open(web);
        assertEquals("http://127.0.0.1:18080/terms/", page.getUrl());
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, page.getUrl());
        assertEquals("javascript:location.hash='terms';", WebViewActivityTest.loaded(page));
    }
}
