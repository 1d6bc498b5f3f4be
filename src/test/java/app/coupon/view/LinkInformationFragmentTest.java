/*
 * Exercises LinkInformationFragment in ModalActivity against one ApiStubServer shared by the whole
 * class, started and stopped once, with a member signed in before each test. Linking runs through
 * the login activities, and the sign-in screens they start are driven with the static helpers of
 * RestoreOptionsFragmentTest. Those helpers share its static seen dialog, so open() resets it.
 * Tests read the Member object held by the server to check changes to googleId and appleId. The
 * net-store tests reach the web page screen through LinkButtonClickListener and then act through
 * its web view client and chrome client.
 */
package app.coupon.view;

import static app.coupon.view.RestoreOptionsFragmentTest.awaitDialog;
import static app.coupon.view.RestoreOptionsFragmentTest.run;
import static app.coupon.view.RestoreOptionsFragmentTest.signIn;
import static app.coupon.view.RestoreOptionsFragmentTest.signInWithApple;
import static app.coupon.view.RestoreOptionsFragmentTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.settings.SettingsTestKit;

import net.velnebex.passport.android.AppleLoginActivity;
import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.ModalActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.ApiStubServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/** Link information from the side menu: linking Google and Apple, unlinking, an account linked elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class LinkInformationFragmentTest {

    static ApiStubServer server;
    Context context = ApplicationProvider.getApplicationContext();
    Member member;
    ActivityController<ModalActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SettingsTestKit.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void open() {
        // awaitDialog compares against seen, so a dialog left over from an earlier test would
        // otherwise pass as the new one.
        RestoreOptionsFragmentTest.seen = null;
        // The tests check googleId and appleId on this same object after linking and unlinking.
        member = SettingsTestKit.signIn(server, context);
        controller = Robolectric.buildActivity(ModalActivity.class,
                new Intent().putExtra("fragmentClass", LinkInformationFragment.class)).setup();
    }

    @After
    public void clearSignIn() {
        // System properties outlive a test, so the Google id token a test sets is cleared after
        // it.
        System.clearProperty("stubs.google.id_token");
    }

    /** Waits until the button reads linked ("unlink") or not ("settings"). */
    Button awaitButton(int id, boolean linked) throws InterruptedException {
        // Resolves the label expected for the linked state, waits for the button to show it, and
        // asserts it.
        Button button = controller.get().findViewById(id);
        String text = context.getString(linked ? R.string.unlink_button : R.string.settings_button);
        SettingsTestKit.waitFor(() -> text.contentEquals(button.getText()));
        // The wait returns silently on timeout, so this assertion is what fails when the label
        // never changes.
        assertEquals(text, button.getText().toString());
        return button;
    }

    /** The link screen's success dialog closes it; back on link information the account is fetched again. */
    void linked(Activity login) throws InterruptedException {
        AlertDialog dialog = awaitDialog();
        // The success message must be the recovery-settings success text before OK is pressed.
        assertEquals(context.getString(R.string.recovery_settings_success), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's finish request run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        // The controller goes through stop and restart rather than just resume, the way it does
        // when an activity on top of it closes.
        controller.pause().stop().restart().start().resume();
    }

    @Test
    public void googleLinkShowsAsLinkedAndUnlinkUndoesIt() throws Exception {
        assertEquals(member.barcodeNo, ((TextView) controller.get().findViewById(R.id.mujiPassportId)).getText().toString());
        awaitButton(R.id.google_login_button, false).performClick();
        ActivityController<GoogleLoginActivity> made = started(controller.get(), GoogleLoginActivity.class);
        // The link button passes type 1; the restore screen's Google button passes 2.
        assertEquals(1, made.get().getIntent().getIntExtra("googleProcessingType", 0));
        // The id token the sign-in will return; after linking, the member's googleId must equal
        // it.
        System.setProperty("stubs.google.id_token", "google-" + member.barcodeNo);
        made.get().findViewById(R.id.login_button).performClick();
        // Made again (as on rotation) while the sign-in is open: one screen, and it takes the result.
        GoogleLoginActivity google = made.recreate().get();
        assertEquals(1, google.getSupportFragmentManager().getFragments().size());
        signIn(google);
        linked(google);
        assertEquals("google-" + member.barcodeNo, member.googleId);

        // Unlinking asks first, and only after the positive button does the done dialog appear and
        // googleId become an empty string.
        awaitButton(R.id.google_login_button, true).performClick();
        AlertDialog confirm = awaitDialog();
        assertEquals(context.getString(R.string.link_information_unlink_dialog), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog done = awaitDialog();
        assertEquals(context.getString(R.string.recovery_settings_unlink_success), shadowOf(done).getMessage().toString());
        assertEquals("", member.googleId);
        // The button must go back to its unlinked label.
        awaitButton(R.id.google_login_button, false);
    }

    @Test
    public void appleLinkTakesTheIdTokenFromTheSignInPage() throws Exception {
        awaitButton(R.id.apple_login_button, false).performClick();
        // The Apple button starts AppleLoginActivity, whose login opens the sign-in page that
        // signInWithApple answers with the given token.
        AppleLoginActivity apple = run(controller.get(), AppleLoginActivity.class);
        apple.findViewById(R.id.login_button).performClick();
        signInWithApple(apple, "apple-" + member.barcodeNo);
        linked(apple);
        assertEquals("apple-" + member.barcodeNo, member.appleId);
        awaitButton(R.id.apple_login_button, true);
        awaitButton(R.id.google_login_button, false);
    }

    @Test
    public void aGoogleAccountLinkedToAnotherMemberOffersHelp() throws Exception {
        // The barcode is "2" joined as text to nanoTime modulo 10^12, so repeated runs against the
        // shared server get different members. For example, a remainder of 987654321098 gives
        // "2987654321098".
        Member other = new Member("2" + System.nanoTime() % 1000000000000L, "other", "1234");
        // The sign-in later returns this googleId, which the screen must reject because another
        // member already holds it.
        other.googleId = "taken-" + other.barcodeNo;
        server.members.put(other.barcodeNo, other);
        awaitButton(R.id.google_login_button, false).performClick();
        GoogleLoginActivity google = run(controller.get(), GoogleLoginActivity.class);
        System.setProperty("stubs.google.id_token", other.googleId);
        google.findViewById(R.id.login_button).performClick();
        signIn(google);
        AlertDialog dialog = awaitDialog();
        assertEquals(context.getString(R.string.settings_connect_already), shadowOf(dialog).getMessage().toString());
        // The dialog's OK opens help in a web view whose URL starts with the consumer service
        // domain followed by the help path.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent help = shadowOf(google).getNextStartedActivity();
        assertTrue(help.getStringExtra("web_view_url").startsWith(context.getString(R.string.url_consumer_service_domain)
                + context.getString(R.string.web_url_show_help)));
        // The signed-in member stays unlinked.
        assertEquals("", member.googleId);
    }

    /**
     * Screens are held by the child fragment manager of the fragment tagged ModalActivity, so the
     * first fragment there is the one showing.
     */
    androidx.fragment.app.FragmentManager screens() {
        return controller.get().getSupportFragmentManager().findFragmentByTag("ModalActivity").getChildFragmentManager();
    }

    /** Opens the net-store login page, type 1: no button of the screen has it (only 7 and 8 are made). */
    WebPageFragment openNetStorePage() throws InterruptedException {
        // The listener is built directly for type 1 and its onClick is called with a null view.
        new LinkButtonClickListener((LinkInformationFragment) screens().getFragments().get(0), 1).onClick(null);
        // Idling runs the fragment transaction, so the web page fragment is in place before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        WebPageFragment page = (WebPageFragment) screens().getFragments().get(0);
        // Waits for the first load, which is the auto-login URL and not the page's own url.
        SettingsTestKit.waitFor(() -> shadowOf(page.webView).getLastLoadedUrl() != null);
        return page;
    }

    @Test
    public void theNetStorePageLogsInOnceADayAndItsDisconnectComesBack() throws Exception {
        androidx.fragment.app.FragmentManager screens = screens();
        WebPageFragment page = openNetStorePage();
        // The first load goes through auto_login with the member's barcode, while the page's own
        // url is the unlink page with appvi.
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/auto_login?barcode_no=" + member.barcodeNo));
        assertTrue(page.url.endsWith(context.getString(R.string.web_url_unlink_net_store) + "?appvi=" + member.barcodeNo));
        // The date of this auto login is stored in the form dddd/dd/dd under last_date_auto_login.
        assertTrue(app.data.AppDataCleaner.INSTANCE.getString(context, "last_date_auto_login").matches("\\d{4}/\\d\\d/\\d\\d"));

        // The disconnect app link is consumed (true). It must clear that stored date and return to
        // link information, leaving the modal open.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "mujipassport://login?netaccount=disconnect"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", app.data.AppDataCleaner.INSTANCE.getString(context, "last_date_auto_login"));
        assertTrue(screens.getFragments().get(0) instanceof LinkInformationFragment);
        assertTrue(!controller.get().isFinishing());
    }

    @Test
    public void theNetStorePageStepsBackGivesLocationToItsOwnSiteAndCanBeLeftWhileLoggingIn() throws Exception {
        WebPageFragment page = openNetStorePage();
        // Two history entries leave somewhere to step back to; one back step lands on net/1.
        shadowOf(page.webView).pushEntryToHistory("http://127.0.0.1:18080/tw/en/net/1");
        shadowOf(page.webView).pushEntryToHistory("http://127.0.0.1:18080/tw/en/net/2");
        // The key reaches the page's key listener as the web view hands it on.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(page.webView, "mListenerInfo"), "mOnKeyListener");
        // The key is sent as down then up; the up must be consumed and must step the web view back
        // to net/1.
        keys.onKey(page.webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(keys.onKey(page.webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://127.0.0.1:18080/tw/en/net/1", page.webView.getUrl());

        boolean[] allowed = new boolean[2];
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        // Geolocation is allowed only for the server's own origin; the other origin is refused.
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:18080/", (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.com/", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);

        // An app link without "//" closes the page as one without a query does.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "mujipassport:windowclose"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screens().getFragments().get(0) instanceof LinkInformationFragment);

        // The member leaves during the wait after the login.
        WebPageFragment again = openNetStorePage();
        // login_done=sns is consumed and starts a wait. Back is pressed during it, and the 7 s of
        // idling must let any delayed step run while link information still shows and the modal
        // stays open.
        assertTrue(shadowOf(again.webView).getWebViewClient().shouldOverrideUrlLoading(again.webView, "mujipassport://login?login_done=sns"));
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
        assertTrue(screens().getFragments().get(0) instanceof LinkInformationFragment);
        assertFalse(controller.get().isFinishing());
    }
}
