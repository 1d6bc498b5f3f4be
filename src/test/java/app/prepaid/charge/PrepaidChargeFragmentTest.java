/*
 * Tests the prepaid charge screen that opens when a web page intercepts the prepaidcharge link.
 * tapTheLink() signs in through SettingsTestKit, issues a new card with a balance of 1500 and
 * opens the web page. The page's intercepted link starts a modal screen with the charge fragment
 * on top. chargeWhileWaiting() advances the main looper one 2-second poll with no charge, then
 * charges the card on the server and waits for the complete screen to show the new balance. One
 * test reopens the screen to charge the same card again. Another sets a wrong auth key before the
 * link to get a refused card request.
 */
package app.prepaid.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.settings.SettingsTestKit;

import java.time.Duration;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ApiStubServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/**
 * The prepaid charge from a page's mujipassport://prepaidcharge link: the card's barcode and
 * balance, the status polled every 2 s, a cashier's charge on the stub server leading to the
 * complete screen with the charge's time, amount and new balance (and so again for the next
 * visit's charge); without a charge the time limit, and back, close the screen; a refused card
 * request says so.
 */
@RunWith(RobolectricTestRunner.class)
public class PrepaidChargeFragmentTest {

    static ApiStubServer server;
    /**
     * Static so that the count runs across tests; each card number gets a new two-digit suffix, so
     * cards already on the server are never reused.
     */
    static int cards;
    String cardNo;
    /**
     * When set, this replaces the signed-in auth key before the link is tapped; only the
     * refused-card test sets it.
     */
    String authKey;
    Context context = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() throws Exception {
        server = SettingsTestKit.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A member with a prepaid card taps the page's charge link; gives the charge screen, loaded. */
    PrepaidChargeFragment fromThePageLink() throws Exception {
        PrepaidChargeFragment screen = tapTheLink();
        SettingsTestKit.waitFor(() -> screen.prepaidBalanceView.getVisibility() == View.VISIBLE);
        // The 16-digit card number is shown in groups of four. With cards at 1 it is
        // 1234567890123401, shown as "1234 5678 9012 3401".
        assertEquals("1234 5678 9012 34" + cardNo.substring(14), screen.barcodeNumber.getText().toString());
        assertNotNull(((BitmapDrawable) screen.barcodeImage.getDrawable()).getBitmap());
        assertEquals(context.getString(R.string.membership_card_prepaid_balance, "1,500"), screen.prepaidBalanceView.getText().toString());
        return screen;
    }

    PrepaidChargeFragment tapTheLink() throws Exception {
        Member member = SettingsTestKit.signIn(server, context);
        cardNo = String.format("12345678901234%02d", ++cards);
        server.prepaid.issueCard(member, cardNo, 1500);
        // commit() writes at once, so the key is stored before the charge screen reads it.
        if (authKey != null) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_auth_key", authKey).commit();
        return openFromThePage();
    }

    PrepaidChargeFragment openFromThePage() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createWebViewIntent(context, "http://127.0.0.1:18080/prepaid", null, null)).setup().get();
        WebView view = page.findViewById(R.id.webView);
        // Returning true means the app handles the link itself and starts the modal screen, which
        // is the next activity started by the page.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mujipassport://prepaidcharge"));
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        return (PrepaidChargeFragment) SettingsTestKit.top(modal);
    }

    /** The cashier charges amount while the screen waits; gives the complete screen once it shows balance. */
    PrepaidChargeCompleteFragment chargeWhileWaiting(PrepaidChargeFragment screen, int amount, String balance) throws Exception {
        ModalActivity modal = (ModalActivity) screen.getActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The status request runs off the main thread; the sleep lets its answer arrive, and the
        // idle then runs the callback. The charge screen must still be on top, because no charge
        // has been made yet.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsTestKit.top(modal) == screen);

        server.prepaid.charge(cardNo, amount);
        // One more 2-second poll picks up the charge made on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SettingsTestKit.waitFor(() -> SettingsTestKit.top(modal) instanceof PrepaidChargeCompleteFragment);
        TextView shown = modal.findViewById(R.id.prepaid_charge_complete_current_balance_value);
        SettingsTestKit.waitFor(() -> shown.getText().toString().equals(balance));
        assertEquals(balance, shown.getText().toString());
        return (PrepaidChargeCompleteFragment) SettingsTestKit.top(modal);
    }

    @Test
    public void aChargeMadeDuringTheWaitShowsOnTheCompleteScreen() throws Exception {
        PrepaidChargeFragment screen = fromThePageLink();
        ModalActivity modal = (ModalActivity) screen.getActivity();
        PrepaidChargeCompleteFragment complete = chargeWhileWaiting(screen, 3000, "4,500");
        assertEquals("3,000", ((TextView) modal.findViewById(R.id.prepaid_charge_complete_charge_amount_value)).getText().toString());
        // The time has the form of four, two and two digits, then two and two digits, each
        // followed by a non-digit separator.
        assertTrue(((TextView) modal.findViewById(R.id.prepaid_charge_complete_datetime)).getText().toString()
                .matches("\\d{4}\\D\\d{2}\\D\\d{2}\\D+\\d{2}\\D\\d{2}\\D"));
        // The touch-blocking flag is cleared once the complete screen shows.
        assertEquals(0, modal.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertTrue(shadowOf(complete.soundPool).wasResourcePlayed(R.raw.charge));
        // The card on the server is marked done only after the complete screen has been shown, so
        // the test waits for it.
        SettingsTestKit.waitFor(() -> server.prepaid.cards.values().stream().anyMatch(card -> card.done && card.prepaidId.equals(cardNo)));
        assertTrue(server.prepaid.cards.values().stream().anyMatch(card -> card.done && card.prepaidId.equals(cardNo)));

        complete.completeButton.performClick();
        assertTrue(modal.isFinishing());
        assertEquals(MainActivity.AccountResult.SET.getResult(), shadowOf(modal).getResultCode());

        // The next visit waits for a new charge and shows that one's amount and balance.
        PrepaidChargeFragment again = openFromThePage();
        SettingsTestKit.waitFor(() -> again.prepaidBalanceView.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.membership_card_prepaid_balance, "4,500"), again.prepaidBalanceView.getText().toString());
        chargeWhileWaiting(again, 500, "5,000");
        assertEquals("500", ((TextView) again.getActivity().findViewById(R.id.prepaid_charge_complete_charge_amount_value)).getText().toString());
    }

    @Test
    public void withoutAChargeTheTimeLimitOrBackClosesTheScreen() throws Exception {
        PrepaidChargeFragment screen = fromThePageLink();
        ModalActivity modal = (ModalActivity) screen.getActivity();
        // prepaid_charge_limit_time is read as minutes; idling that long with no charge closes the
        // screen with the SET result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(context.getResources().getInteger(R.integer.prepaid_charge_limit_time)));
        assertTrue(modal.isFinishing());
        assertEquals(MainActivity.AccountResult.SET.getResult(), shadowOf(modal).getResultCode());

        // A second card and screen are used to check that back also finishes with the SET result.
        ModalActivity second = (ModalActivity) fromThePageLink().getActivity();
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertEquals(MainActivity.AccountResult.SET.getResult(), shadowOf(second).getResultCode());
    }

    @Test
    public void aRefusedCardRequestSaysSoAndGivesTouchesBack() throws Exception {
        // The wrong key makes the card request fail; the error dialog shows, the loading view is
        // hidden and touches are allowed again.
        authKey = "wrong";
        PrepaidChargeFragment screen = tapTheLink();

        SettingsTestKit.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(context.getString(R.string.api_error_message_failed_get_data),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(View.GONE, screen.rootView.findViewById(R.id.loading).getVisibility());
        assertEquals(0, screen.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
