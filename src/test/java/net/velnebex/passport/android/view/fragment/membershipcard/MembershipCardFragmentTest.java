/*
 * Opens MainActivity on the membership card tab, with a fresh stub server for each test, and
 * checks what the card shows and where its buttons lead. setUp gives the member miles and stage
 * data with a pending stage-up, grants location, and places a shop at the stubbed position.
 * openCard builds the activity and waits until the nav host's primary fragment is the card.
 * waitFor moves the looper clock forward each round so delayed posts run. tearDown destroys the
 * activity before resetting the selected tab and stopping the server.
 */
package net.velnebex.passport.android.view.fragment.membershipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.image.FileCacheUtil;
import app.ui.dialog.RetryDialogFragment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ApiStubServer;
import server.Member;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/**
 * The membership card tab of the main screen against the stub server, on a member with 1800 miles
 * (stage from 1000, next stage at 3000) who has just reached stage "020".
 */
@RunWith(RobolectricTestRunner.class)
public class MembershipCardFragmentTest {

    /**
     * A field rather than a static, because tests stop the server, start a new one and reassign
     * it.
     */
    ApiStubServer server;
    Member member;
    Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        member = new Member("2000000000009", "salt9", "1234");
        member.totalMile = 1800;
        member.currentGiftMileFrom = 1000;
        member.nextGiftMile = 3000;
        member.stageCode = "020";
        member.stageName = "Silver";
        member.stageUp = 1;
        server.members.put(member.barcodeNo, member);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barcodeNo", member.barcodeNo)
                .putString("app_auth_key", member.salt).putString("satageCode", "010").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The stubbed position equals the coordinates of the shop added next, so that shop is the
        // one the card shows.
        System.setProperty("stubs.location", "25.0478,121.5170");
        server.shops.addShop("0101", "Taipei Station", "tw", 25.0478, 121.5170, "Taipei");
    }

    @After
    public void tearDown() {
        // The card leaves the app's static listener lists only when its screen goes.
        if (main != null) main.pause().stop().destroy();
        // selectedTab is static on MainActivity; resetting it keeps one test's tab from leaking
        // into the next.
        MainActivity.selectedTab = null;
        server.stop();
        System.clearProperty("stubs.location");
    }

    /**
     * Unlike a plain idle, idleFor advances the looper clock 100 ms per round, so delayed posts
     * also run. The loop runs at most 1000 rounds, 20 ms apart.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts the main screen as the launcher does (with the extras given) and waits for the card tab. */
    ActivityController<MainActivity> main;

    MembershipCardFragment openCard(Intent intent) throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // A one-slot array lets the lambda hand back the fragment it found.
        final Fragment[] card = new Fragment[1];
        // The card is the primary navigation fragment in the nav host's child manager. Until
        // navigation settles, another fragment or none may be there.
        waitFor(() -> (card[0] = main.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment()) instanceof MembershipCardFragment);
        return (MembershipCardFragment) card[0];
    }

    String text(MembershipCardFragment card, int id) {
        return ((TextView) card.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void theCardShowsTheAccountStageUpCouponsAndTheNearbyShop() throws Exception {
        server.coupons.add(member, "11", "Ten percent off", "0", "One use per member.", "");
        MembershipCardFragment card = openCard(new Intent());
        waitFor(() -> card.account != null && card.shopMessageArea.getVisibility() == View.VISIBLE
                && card.couponButton.getVisibility() == View.VISIBLE);

        // The 13-digit barcode is shown in groups of four, with the last digit alone.
        assertEquals("2000 0000 0000 9", text(card, R.id.membership_card_barcode_number));
        assertNotNull(((BitmapDrawable) ((ImageView) card.getView().findViewById(R.id.membership_card_barcode_image)).getDrawable()).getBitmap());
        // The member has no tel yet, so the phone registration area shows. The offline test sets
        // tel and sees the area gone.
        assertEquals(View.VISIBLE, card.phoneRegistrationArea.getVisibility());
        assertEquals("Congratulations! You reached stage Silver.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The GL thread's frames count the chart up; the card's loop shows the miles they reach.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
        // The proxy GL10 returns null for every call, so frames draw without a GL context. Each
        // round draws one frame, then checks the text.
        waitFor(() -> {
            card.pieChartRenderer.onDrawFrame(gl);
            return text(card, R.id.muji_mile).equals("1800");
        });
        assertEquals("1800", text(card, R.id.muji_mile));
        // currentMile 800 is the miles within the stage: the 1800 total less the 1000 stage start.
        // The text shows the total.
        assertEquals(800, card.pieChartRenderer.currentMile);

        assertEquals("Taipei Station", card.shopNameText.getText().toString());
        card.shopMessageArea.performClick();
        assertEquals("ShopSearchFragment", ((Class<?>) shadowOf(app).getNextStartedActivity()
                .getSerializableExtra("fragmentClass")).getSimpleName());
        card.couponButton.performClick();
        Intent coupons = shadowOf(app).getNextStartedActivity();
        assertEquals(ModalActivity.class.getName(), coupons.getComponent().getClassName());
        assertEquals("CouponListFragment", ((Class<?>) coupons.getSerializableExtra("fragmentClass")).getSimpleName());
    }

    @Test
    public void offlineTheCardOffersARetryWithoutAKeptAccountAndShowsTheKeptOneAfter() throws Exception {
        // No stage-up popup: a shown dialog would hold back the retry dialog (one dialog tag).
        member.stageUp = 0;
        MembershipCardFragment card = openCard(new Intent());
        waitFor(() -> card.account != null);
        // With the server stopped and the API file cache cleared, the card has nothing to show, so
        // the refresh must end in a retry dialog.
        server.stop();
        FileCacheUtil.clearCache(app, FileCacheUtil.CacheFileType.API, false);
        // This result makes the card fetch the account again, as the waits that follow show.
        main.get().onActivityResult(1, 210, null);
        RetryDialogFragment[] shown = new RetryDialogFragment[1];
        // The retry dialog is found by type among the card's fragment manager's fragments.
        waitFor(() -> (shown[0] = (RetryDialogFragment) card.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RetryDialogFragment).findFirst().orElse(null)) != null);
        AlertDialog retry = (AlertDialog) shown[0].getDialog();

        // A new server with a changed member: the retry must fetch the fresh account, raising
        // totalMile to 2500 and hiding the phone area now that tel is set.
        server = TestServer.start();
        member.tel = "0912345678";
        member.totalMile = 2500;
        server.members.put(member.barcodeNo, member);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> card.account != null && card.account.totalMile == 2500);
        assertEquals(View.GONE, card.phoneRegistrationArea.getVisibility());

        // A second offline refresh: now that an account is kept, the card swaps in a new account
        // object with the same miles and shows no retry dialog.
        server.stop();
        Object fetched = card.account;
        main.get().onActivityResult(1, 210, null);
        waitFor(() -> card.account != fetched);
        assertEquals(2500, card.account.totalMile);
        assertTrue(card.getFragmentManager().getFragments().stream().noneMatch(f -> f instanceof RetryDialogFragment));
        // Restarted so tearDown has a running server to stop.
        server = TestServer.start();
    }

    @Test
    public void phoneRegistrationHelpAndTheBarcodeTap() throws Exception {
        MembershipCardFragment card = openCard(new Intent());
        waitFor(() -> card.account != null);
        card.phoneRegistrationButton.performClick();
        Intent phone = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), phone.getComponent().getClassName());
        assertTrue(phone.getStringExtra("web_view_url").contains("/member/phone/"));

        card.getView().findViewById(R.id.membership_card_barcode_area).performClick();
        // Tapping the barcode area raises the window brightness to full, 1f.
        assertEquals(1f, main.get().getWindow().getAttributes().screenBrightness, 0f);

        // The action bar's right button opens help inside the nav host; idling lets that
        // navigation finish before the fragment is read.
        main.get().findViewById(R.id.actionbar_right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment help = main.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(help.getArguments().getString("web_view_url").contains("/help/"));
    }

    @Test
    public void aPushTargetOpensItsPageFromTheCard() throws Exception {
        openCard(new Intent().putExtra("target", "1-3"));
        Intent page = null;
        // Drains started activities one by one, skipping earlier starts, until a WebViewActivity
        // appears. It runs up to 1000 rounds with an idle between them.
        for (int i = 0; i < 1000 && (page == null || !page.getComponent().getClassName().endsWith("WebViewActivity")); i++) {
            page = shadowOf(app).getNextStartedActivity();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Target "1-3" opens the member miles page, with appvi set to the member's barcode.
        assertEquals("http://127.0.0.1:18080/tw/en/member/miles/?appvi=2000000000009", page.getStringExtra("web_view_url"));
    }
}
