/*
 * Drives SchemeActivity with ACTION_VIEW intents for the app's custom scheme against a stub API
 * server, and checks where each link is routed for a given device state. Each case first sets up
 * state: member credentials through StartFlowTest.member, the shadowed ActivityManager's task list
 * and running services, or server fields. It then opens a link and reads the next started intent
 * through StartFlowTest.nextStarted. The server is static and shared by every case, so setUp
 * resets its version, maintenance and agreement fields before each test. The class teardown stops
 * the server and clears the location property.
 */
package net.velnebex.passport.android;

import static net.velnebex.passport.android.StartFlowTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.Collections;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.service.PassportMainService;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ApiStubServer;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/** mujipassport:// links opened from outside the app, with and without the app running. */
@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest {
    /**
     * Shared by every test in the class: started once in startServer and reset field by field in
     * setUp.
     */
    static ApiStubServer server;
    Application app = ApplicationProvider.getApplicationContext();
    /**
     * Robolectric shadows this manager, so task() and running() replace what the app sees as the
     * device's tasks and services.
     */
    ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
        // Registers one Taiwan shop with code 0101, which the tw shop-follow links resolve
        // against; 0202 in jp is never added.
        server.shops.addShop("0101", "Taipei Station", "tw", 25.0478, 121.5170, "Taipei");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared here because aLinkWhileTheAppIsClosedGoesThroughTheSplash sets it, and a system
        // property outlives the test instance that set it.
        System.clearProperty("stubs.location");
    }

    @Before
    public void setUp() {
        server.minVersion = "1.0.0";
        server.maintenanceMessage = null;
        server.agreementVersion = "1";
        // Defaults the top task to two activities; withoutAMemberALinkOpensTheSplash lowers it to
        // one.
        task(2);
    }

    /** The device's top task holds this many activities. */
    void task(int activities) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = activities;
        task.baseActivity = new ComponentName(app, MainActivity.class);
        // Replaces the whole task list with this single entry, so each call overrides the previous
        // one instead of adding to it.
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
    }

    /** The app runs: its main screen's service is up. */
    void running() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PassportMainService.class);
        // Marks PassportMainService as running; the closed-app case never calls this and expects
        // the splash instead.
        shadowOf(activityManager).setServices(Collections.singletonList(running));
    }

    Intent open(String link) throws Exception {
        // Only create() runs, so SchemeActivity must route from creation alone; the routed intent
        // is then taken from the application's queue of started activities.
        Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        return nextStarted();
    }

    @Test
    public void withoutAMemberALinkOpensTheSplash() throws Exception {
        // One activity in the task and no stored member: the link is expected to land on the
        // splash.
        task(1);
        Intent splash = open("mujipassport://shopFollow?shopCode=0101&countryCode=tw");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void eachLinkReachesItsScreenInTheRunningApp() throws Exception {
        StartFlowTest.member(server);
        running();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // After setup() has created, started and resumed MainActivity, idling and then draining
        // every started activity clears what it launched, so the next nextStarted returns only
        // what the link causes.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;

        Intent link = open("mujipassport://shopFollow?shopCode=0101&countryCode=tw");
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        // CLEAR_TOP plus SINGLE_TOP means the link reuses the existing MainActivity through
        // onNewIntent, which the test then calls by hand with main.newIntent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, link.getFlags());
        main.newIntent(link);
        Intent shopPage = nextStarted();
        assertEquals("0101", shopPage.getStringExtra("SHOP_ID"));
        assertNull(shopPage.getStringExtra("SCHEME_ERROR"));
        // The follow reached the stub server for the member barcode that StartFlowTest.member
        // stores.
        assertEquals(Collections.singleton("0101"), server.myShop.follows("2000000000009"));
        // The same follow a second time is expected to carry the already-following error.
        main.newIntent(open("mujipassport://shopFollow?shopCode=0101&countryCode=tw"));
        assertEquals(app.getString(R.string.following_store_error), nextStarted().getStringExtra("SCHEME_ERROR"));

        main.newIntent(open("mujipassport://shopFollow?shopCode=0202&countryCode=jp"));
        // 0202 in jp is outside the member's country, so the expected error is the not-own-country
        // one.
        assertEquals(app.getString(R.string.following_not_own_country_store_error), nextStarted().getStringExtra("SCHEME_ERROR"));

        main.newIntent(open("mujipassport://productDetail?janCode=4550182000001"));
        Intent productPage = nextStarted();
        assertEquals(WebViewActivity.class.getName(), productPage.getComponent().getClassName());
        assertEquals("4550182000001", productPage.getStringExtra("jan_code"));

        // Switching to the favorite tab first shows that the frommuji link itself moves navigation
        // to the my-shop destination and checks that tab.
        main.get().bottomNavigation.setSelectedItemId(R.id.navigation_favorite);
        main.newIntent(open("mujipassport://frommuji"));
        assertEquals(R.id.my_shop_fragment, main.get().navController.getCurrentDestination().getId());
        assertTrue(main.get().bottomNavigation.getMenu().getItem(MainActivity.Tab.MY_SHOP.getIndex()).isChecked());

        // In limited mode a link only brings up the version-up dialog.
        MujiApplication.instance.forceUpdate = true;
        // Once forceUpdate is set directly on the application instance, the same product link is
        // expected to show only the version-up dialog.
        main.newIntent(open("mujipassport://productDetail?janCode=4550182000001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment"));
        // An empty queue shows the link started no activity in limited mode.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newTermsAreAgreedBeforeTheLinkOpens() throws Exception {
        StartFlowTest.member(server);
        // Server terms at version 2 against the stored version 1 force a new agreement before the
        // link is followed.
        server.agreementVersion = "2";
        running();
        Intent terms = open("mujipassport://productDetail?janCode=4550182000001");
        assertTrue(terms.getBooleanExtra("forcedAgreement", false));
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, terms).setup().get();
        StartFlowTest.agree(agreement);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // After agreeing, the original link's jan code is carried into MainActivity under
        // scheme_jan_code.
        assertEquals("4550182000001", main.getStringExtra("scheme_jan_code"));
    }

    @Test
    public void aLinkReopenedFromRecentsStartsAFreshSplash() throws Exception {
        StartFlowTest.member(server);
        // Built inline instead of through open() so it can add
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, the flag for a launch from recents.
        Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mujipassport://frommuji"))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).create();
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
        // Exact flags and null extras: the old link's data is dropped and the task is rebuilt from
        // the splash alone.
        assertNull(splash.getExtras());
    }

    @Test
    public void aLinkWhileTheAppIsClosedGoesThroughTheSplash() throws Exception {
        StartFlowTest.member(server);
        System.setProperty("stubs.location", "0,0");
        // The stubs.location property and granted location and notification permissions let the
        // splash reach MainActivity without stopping to ask.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Intent splash = open("mujipassport://productDetail?janCode=4550182000001");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Only CLEAR_TASK is required here; other flags may also be set.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // The jan code travels from the splash to MainActivity and ends up as jan_code on the
        // product page that MainActivity starts.
        assertEquals("4550182000001", nextStarted().getStringExtra("jan_code"));
    }
}
