/*
 * Drives MainActivity under Robolectric against an ApiStubServer that is started once for the
 * class and reset before each test. The app finds the member signed in and agreed to terms version
 * "1" through default shared preferences. Each test launches the activity with an intent, then
 * pumps the main looper through idleUntil while background calls reach the stub, and checks the
 * navigation destination, the static selected tab and the intents it starts. A click starts an
 * intent, nextStarted waits for it, and answer hands a result back. Statics such as selectedTab,
 * guestMode and the stubs.location property are shared between tests, so setUp must clear them.
 */
package net.velnebex.passport.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.coupon.view.RestoreOptionsFragment;
import app.settings.AppSettingsFragment;
import app.settings.MyPageFragment;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.activity.MaintenanceActivity;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ApiStubServer;
import server.Member;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/** The main screen of a stored member, from its intent, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One barcode keys the stub member, its follows and the stored barcodeNo, so the app signs in
     * as the member the server knows.
     */
    static final String BARCODE = "2000000000009";
    /**
     * Static so every test in the class talks to the one server started in startServer.
     */
    static ApiStubServer server;
    Application app;
    SharedPreferences prefs;
    Member member;
    /**
     * Kept so a test can send a new intent, save state or cycle the lifecycle of the launched
     * activity.
     */
    ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
        // Shop 0101 is added once for the class; the tests use it when they move the location onto
        // its coordinates and when they open it by a shop-code link.
        server.shops.addShop("0101", "Taipei Station", "tw", 25.0478, 121.5170, "Taipei");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so the location set here does not reach later test classes in the same JVM.
        System.clearProperty("stubs.location");
    }

    @Before
    public void setUp() {
        // These are changed by the background test (message, agreement "2"); resetting them keeps
        // other tests from landing on maintenance or agreement screens.
        server.maintenanceMessage = null;
        server.agreementVersion = "1";
        // 35.0,139.0 is far from the one shop at 25.0478,121.5170, so by default the router finds
        // no shop near and opens my shop.
        System.setProperty("stubs.location", "35.0,139.0");
        // selectedTab is static and outlives each activity, so a value left by an earlier test
        // would steer the next launch.
        MainActivity.selectedTab = null;
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Granted up front so the app's permission checks pass without a prompt stopping the
        // launch.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        member = new Member(BARCODE, "salt9", "1234");
        // A new Member each test, and follows emptied, so unread counts, nick names and the follow
        // of 0101 do not carry over.
        server.members.put(BARCODE, member);
        server.myShop.follows(BARCODE).clear();
        // commit() writes synchronously, so the stored member and agreement are in place before
        // the activity reads them.
        prefs.edit().putString("barcodeNo", BARCODE).putString("app_auth_key", "salt9")
                .putBoolean("isAgree", true).putString("mujiPassportTermOfUseVersion", "1").commit();
    }

    /**
     * Up to 1000 rounds, each sleeping 20 ms of real time so background threads can answer, then
     * running 20 ms of looper time so their posted callbacks run; about 20 s at most. It returns
     * the final check instead of asserting, so callers choose whether a timeout fails.
     */
    static boolean idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return done.getAsBoolean();
    }

    /** Starts the main screen and runs it until the tab router has left the top fragment. */
    MainActivity launch(Intent intent) throws InterruptedException {
        // setClass points the caller's intent at MainActivity; setup() takes the activity through
        // create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        MainActivity main = controller.get();
        View progress = main.findViewById(R.id.mainProgressView);
        // Both conditions are needed: the router leaving top_fragment shows the first tab was
        // chosen, the hidden progress view shows loading ended.
        assertTrue(idleUntil(() -> dest(main) != R.id.top_fragment && progress.getVisibility() == View.GONE));
        return main;
    }

    /** Runs the drawer's slide: it moves as the screen is drawn. */
    static void settle(MainActivity main) {
        // The bitmap is only a draw target; 30 rounds of 20 ms give the drawer 600 ms of looper
        // time, drawing the window after each step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /** The words a member sees in the view. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also requires every ancestor to be visible, so text inside a hidden group is
        // left out, and empty labels are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first over the children; the instanceof check in the loop condition ends the loop
        // at once for a plain view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static int dest(MainActivity main) {
        return main.navController.getCurrentDestination().getId();
    }

    Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so once one is held the
        // short-circuit stops further polling that would lose it; null comes back if nothing
        // starts within the wait.
        idleUntil(() -> next[0] != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void tabsSwitchTheGraphAndBlockDoubleTaps() throws Exception {
        MainActivity main = launch(new Intent());
        // No shop near this device: the router opens my shop.
        assertEquals(R.id.my_shop_fragment, dest(main));
        assertEquals(MainActivity.Tab.MY_SHOP, MainActivity.selectedTab);
        // Pairs of menu item id and the destination it must open, in the same order as the
        // expected tabs in selected.
        int[][] tabs = {{R.id.navigation_shopping, R.id.shopping_fragment}, {R.id.navigation_search, R.id.search_fragment},
                {R.id.navigation_favorite, R.id.favorite_fragment}, {R.id.navigation_membership_card_fragment, R.id.membership_card_fragment},
                {R.id.navigation_my_shop, R.id.my_shop_fragment}};
        MainActivity.Tab[] selected = {MainActivity.Tab.SHOPPING, MainActivity.Tab.SEARCH, MainActivity.Tab.FAVORITE,
                MainActivity.Tab.MEMBERSHIP_CARD, MainActivity.Tab.MY_SHOP};
        // Each tab shows its icon and its label, selected or not.
        List<String> labels = shownTexts(main.bottomNavigation);
        for (int i = 0; i < tabs.length; i++) {
            assertNotNull(main.bottomNavigation.getMenu().getItem(i).getIcon());
            assertTrue(labels.contains(main.bottomNavigation.getMenu().getItem(i).getTitle().toString()));
        }
        for (int i = 0; i < tabs.length; i++) {
            main.bottomNavigation.setSelectedItemId(tabs[i][0]);
            assertEquals(tabs[i][1], dest(main));
            assertEquals(selected[i], MainActivity.selectedTab);
            assertEquals(selected[i].getIndex(), main.tabIndex);
            // Right after a tap the bar refuses clicks, and 100 ms of looper time later it takes
            // them again; this is how a quick second tap is blocked.
            assertFalse(main.bottomNavigation.isClickable());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(main.bottomNavigation.isClickable());
        }
    }

    @Test
    public void theRouterPicksTheFirstTabFromTargetOrTheNearestShop() throws Exception {
        // Target "1-2" opens the card tab; target "5-3-100" opens my shop and is handed whole to
        // that destination as its "target" argument.
        assertEquals(R.id.membership_card_fragment, dest(launch(new Intent().putExtra("target", "1-2"))));
        assertEquals(MainActivity.Tab.MEMBERSHIP_CARD, MainActivity.selectedTab);
        MainActivity main = launch(new Intent().putExtra("target", "5-3-100"));
        assertEquals(R.id.my_shop_fragment, dest(main));
        assertEquals("5-3-100", main.navController.getBackStackEntry(R.id.my_shop_fragment).getArguments().getString("target"));

        // A shop at hand opens the card; a JAN code link then opens its product page.
        System.setProperty("stubs.location", "25.0478,121.5170");
        // With the device at the shop the card opens first, and the JAN code from the link is then
        // passed on as "jan_code" in the next started activity.
        assertEquals(R.id.membership_card_fragment, dest(launch(new Intent().putExtra("scheme_jan_code", "4901234567890"))));
        assertEquals("4901234567890", nextStarted().getStringExtra("jan_code"));

        // A shop code link follows the shop at the server and opens its page; guest mode ends.
        MujiApplication.guestMode = true;
        launch(new Intent().putExtra("scheme_shop_code", "0101").putExtra("countryCode", "tw"));
        Intent page = nextStarted();
        assertEquals("0101", page.getStringExtra("SHOP_ID"));
        assertNull(page.getStringExtra("SCHEME_ERROR"));
        // The follow is read back from the stub server, so it proves the app sent it and did not
        // only show the page.
        assertTrue(server.myShop.follows(BARCODE).contains("0101"));
        assertFalse(MujiApplication.guestMode);
    }

    @Test
    public void headerShowsTheNoticeMarkAndTheDrawerAndBalloonOpenAndClose() throws Exception {
        // Unread counts on the stub member decide the balloon and the menu button's notice
        // description once the launch has fetched them.
        member.unreadNotice = 2;
        member.unreadImportantNews = 1;
        MainActivity main = launch(new Intent());
        View menu = main.findViewById(R.id.actionbar_left_button);
        View balloon = main.findViewById(R.id.important_news_balloon);
        assertTrue(idleUntil(() -> balloon.getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.accessibility_actionbar_btn_menu_notice), menu.getContentDescription());
        balloon.performClick();
        // A tap on the balloon opens the notification page in a web view and hides the balloon.
        assertTrue(nextStarted().getStringExtra("web_view_url").contains(app.getString(R.string.web_url_notification)));
        assertEquals(View.GONE, balloon.getVisibility());

        menu.performClick();
        settle(main);
        assertTrue(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Back closes the open drawer first and does not finish; only the back button afterwards
        // finishes the activity.
        main.onBackPressed();
        settle(main);
        assertFalse(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.findViewById(R.id.buttonBack).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sideMenuShowsTheMemberAndEachEntryOpensItsScreen() throws Exception {
        member.nickName = "Hanako";
        // One coupon for the member is what puts the exclamation mark by the coupon entry.
        server.coupons.add(member, "g1", "Free tote", "All shops", "One use per member.", "");
        MainActivity main = launch(new Intent());
        View drawer = main.findViewById(R.id.left_drawer);
        TextView name = drawer.findViewById(R.id.user_name_text_view);
        assertTrue(idleUntil(() -> "Hanako".contentEquals(name.getText())));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.coupon_exclamation).getVisibility());
        assertNotNull(((ImageView) drawer.findViewById(R.id.coupon_exclamation)).getDrawable());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.phone_number_register_button).getVisibility());
        // Each entry pairs a drawer view with what it must start: a string resource that the web
        // view URL contains, or a fragment class that ModalActivity gets in its "fragmentClass"
        // extra.
        Object[][] entries = {{R.id.information_area, R.string.web_url_notification}, {R.id.event_button, R.string.web_url_event_list},
                {R.id.purchase_history_button, R.string.web_url_purchase_history}, {R.id.reservation_history_button, R.string.web_url_order_history},
                {R.id.phone_number_register_button, R.string.web_url_phone_number_registration}, {R.id.link_ryohinkeikaku_button, R.string.web_url_ryohin_keikaku},
                {R.id.user_information_area, MyPageFragment.class}, {R.id.coupon_area, app.coupon.view.CouponListFragment.class},
                {R.id.shop_search_button, ShopSearchFragment.class}, {R.id.app_settings_button, AppSettingsFragment.class},
                {R.id.link_information_button, app.coupon.view.LinkInformationFragment.class},
                {R.id.restore_account_button, RestoreOptionsFragment.class}, {R.id.support_button, app.settings.SupportFragment.class}};
        for (Object[] entry : entries) {
            // Opened without animation each round, as the previous click closed it.
            main.drawerLayout.openDrawer(GravityCompat.START, false);
            assertFalse(shownTexts(drawer.findViewById((Integer) entry[0])).isEmpty());
            drawer.findViewById((Integer) entry[0]).performClick();
            Intent started = nextStarted();
            if (entry[1] instanceof Class) {
                assertEquals(ModalActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(entry[1], started.getSerializableExtra("fragmentClass"));
            } else {
                assertTrue(started.getStringExtra("web_view_url").contains(app.getString((Integer) entry[1])));
            }
            // 100 ms for the click's own work, then the drawn slide, after which the drawer must
            // be closed again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle(main);
            assertFalse(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        }
    }

    /** The result of a screen the drawer opened, as the modal host hands it back. */
    void answer(MainActivity main, int entry, int resultCode) throws InterruptedException {
        main.findViewById(entry).performClick();
        // receiveResult matches the started intent to its request code, so MainActivity gets the
        // result as if that screen had finished with resultCode.
        shadowOf(main).receiveResult(nextStarted(), resultCode, null);
    }

    @Test
    public void resultsOfModalScreensMoveTheTabsAndRefreshTheMember() throws Exception {
        MainActivity main = launch(new Intent());
        // A CLICK result from my page moves the main screen to the favorite tab.
        answer(main, R.id.user_information_area, MainActivity.ClickResult.CLICK.getResult());
        assertTrue(idleUntil(() -> dest(main) == R.id.favorite_fragment));
        assertEquals(MainActivity.Tab.FAVORITE, MainActivity.selectedTab);

        // A restore: the push switches are fetched again and the card is shown.
        member.remindPush = "1";
        answer(main, R.id.restore_account_button, 410);
        assertTrue(idleUntil(() -> dest(main) == R.id.membership_card_fragment));
        assertTrue(idleUntil(() -> "1".equals(prefs.getString("remindPush", ""))));

        // This result finishes the main screen and starts IntroductionActivity.
        answer(main, R.id.app_settings_button, 903);
        assertTrue(main.isFinishing());
        assertEquals(IntroductionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void myPageResultsMoveTheTabAfterALinkFromTheShopSiteOrARestartedProcess() throws Exception {
        // A fresh start from the shop site's link: my shop, no tab tapped.
        MainActivity main = launch(new Intent().putExtra("scheme_from_muji", ""));
        assertEquals(R.id.my_shop_fragment, dest(main));
        answer(main, R.id.user_information_area, MainActivity.ClickResult.CLICK.getResult());
        assertTrue(idleUntil(() -> dest(main) == R.id.favorite_fragment));

        // The same link while the card tab shows.
        main.bottomNavigation.setSelectedItemId(R.id.navigation_membership_card_fragment);
        // The same link arriving as a new intent moves a running screen from the card tab back to
        // my shop.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("scheme_from_muji", ""));
        assertEquals(R.id.my_shop_fragment, dest(main));
        answer(main, R.id.user_information_area, MainActivity.ClickResult.CLICK.getResult());
        assertTrue(idleUntil(() -> dest(main) == R.id.favorite_fragment));

        // The process ends in the background; the screen comes back from its saved state with one side menu.
        main.bottomNavigation.setSelectedItemId(R.id.navigation_shopping);
        // Saving state, clearing the static tab and building a fresh activity from the bundle
        // imitates the process being ended and restored.
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state);
        MainActivity.selectedTab = null;
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup(state).get();
        // Restoring must bring back the side menu without adding a second one next to the restored
        // fragment.
        assertEquals(1, restored.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof app.base.SideMenuFragment).count());
        assertEquals(R.id.shopping_fragment, dest(restored));
        answer(restored, R.id.user_information_area, MainActivity.ClickResult.CLICK.getResult());
        assertTrue(idleUntil(() -> dest(restored) == R.id.favorite_fragment));
    }

    @Test
    public void theModalHostShowsTheDrawersShopSearchAndHoldsBackWhileItFollows() throws Exception {
        MainActivity main = launch(new Intent());
        main.findViewById(R.id.shop_search_button).performClick();
        // The modal host is built from the intent the drawer started, with the same extras.
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // ModalActivity holds its fragment under the tag "ModalActivity", and the shop search sits
        // in that fragment's child manager at R.id.content.
        ShopSearchFragment search = (ShopSearchFragment) modal.getSupportFragmentManager().findFragmentByTag("ModalActivity")
                .getChildFragmentManager().findFragmentById(R.id.content);
        assertEquals(app.getString(R.string.mp_hmenu), search.getArguments().getString(net.velnebex.passport.android.util.AnalyticsKeys.TRANSITION_TYPE_KEY));
        // The shop is set and the follow dialog confirmed directly, skipping the search list and
        // the dialog view.
        search.selectedShop = new net.velnebex.passport.android.model.Shop(new org.json.JSONObject().put("shopCode", "0101"));
        search.followDialogListener.onPositiveClick();
        // Back is refused while the follow request runs; backPressEnabled turns true once the
        // server has answered.
        modal.findViewById(R.id.buttonBack).performClick();
        assertFalse(modal.isFinishing());
        assertTrue(idleUntil(() -> modal.backPressEnabled));
        assertTrue(server.myShop.follows(BARCODE).contains("0101"));
    }

    @Test
    public void startupChainEndsInThePinpointProfile() throws Exception {
        member.nickName = "Hanako";
        member.campaignPush = "1";
        server.coupons.add(member, "g1", "Free tote", "All shops", "One use per member.", "");
        MainActivity main = launch(new Intent());
        // remindPushValue is filled at the end of the startup fetches, so waiting for it means the
        // account, gifts and push switches are loaded too.
        assertTrue(idleUntil(() -> main.remindPushValue != null));
        assertEquals("1", prefs.getString("campaignPush", ""));
        assertEquals("Hanako", main.account.nickName);
        assertEquals(1, main.gifts.size());
        com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile profile =
                main.pinpointManager.getTargetingClient().currentEndpoint();
        assertEquals(BARCODE, profile.getUser().getUserId());
        // Pinpoint stores each user attribute as a list of strings, hence the brackets around the
        // nick name.
        assertEquals("[Hanako]", String.valueOf(profile.getUser().getUserAttributes().get("ProfileNickname")));
        assertNotNull(main.pinpointManager.getNotificationClient().getDeviceToken());
    }

    @Test
    public void comingBackFromTheBackgroundMarksTabsAndChecksTheGeneralList() throws Exception {
        MainActivity main = launch(new Intent());
        // Cleared here so the check after restart shows the return from the background set it
        // again.
        main.setFlag("MyShopTabFragment", false);
        // The server's version "2" no longer matches the stored "1", so the agreement is forced.
        server.agreementVersion = "2";
        controller.pause().stop().restart().resume();
        assertTrue(main.isFlagSet("MyShopTabFragment"));
        Intent agreement = nextStarted();
        assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());
        assertTrue(agreement.getBooleanExtra("forcedAgreement", false));

        server.maintenanceMessage = "Back at noon";
        // A maintenance message on the server sends the member to MaintenanceActivity and finishes
        // the main screen.
        controller.pause().stop().restart().resume();
        assertEquals(MaintenanceActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // With forceUpdate set on the application, resuming shows the version-up dialog, found by
        // its fragment tag.
        MujiApplication.instance.forceUpdate = true;
        controller.pause().stop().restart().resume();
        assertTrue(idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment") != null));
    }
}
