/*
 * Runs each restore route of RestoreOptionsFragment in ModalActivity against a class-wide
 * ApiStubServer, and also holds the static helpers that LinkInformationFragmentTest reuses.
 * started and run build whatever activity a host started last. signIn runs the screen a login
 * activity has started and feeds its result back through answer. awaitDialog waits for a dialog
 * other than the last one it returned, kept in the shared seen field. Sign-in outcomes come from
 * system properties such as stubs.google.id_token and the stubs.line keys, set per test and
 * cleared after each. The server's member map and lineProfiles decide which account matches.
 */
package app.coupon.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import app.base.WebFragment;
import app.settings.SettingsTestKit;

import net.velnebex.passport.android.AppleLoginActivity;
import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.LineLoginActivity;
import net.velnebex.passport.android.MainActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import server.ApiStubServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/**
 * The restore routes of the side menu's restore screen (Google, Apple, LINE) against the stub
 * server, through the stand-in sign-in screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreOptionsFragmentTest {

    static ApiStubServer server;
    Context context = ApplicationProvider.getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @BeforeClass
    public static void startServer() throws Exception {
        server = SettingsTestKit.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void noDialogYet() {
        // seen is static and shared with another test class, so it is reset to make the first
        // awaitDialog wait for a dialog of this test.
        seen = null;
    }

    @After
    public void clearSignIns() {
        System.clearProperty("stubs.google.id_token");
        // System properties outlive a test, so every sign-in property a test may set is cleared
        // here.
        for (String key : new String[] {"access_token", "user_id", "display_name"}) System.clearProperty("stubs.line." + key);
    }

    /** The restore options in ModalActivity, as the side menu opens them. */
    ModalActivity openOptions(Bundle extras) {
        // A member is signed in first, so the stored barcodeNo and app_auth_key must later change
        // to the restored member's.
        SettingsTestKit.signIn(server, context);
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, new Intent()
                .putExtra("fragmentClass", RestoreOptionsFragment.class).putExtras(extras)).setup().get();
        // Idling runs work the fragment posts as it starts, such as starting LineLoginActivity
        // when restoreLine is set.
        shadowOf(Looper.getMainLooper()).idle();
        return modal;
    }

    /** Starts the screen host started for a result and runs it. */
    static <T extends Activity> T run(Activity host, Class<T> expected) {
        return started(host, expected).get();
    }

    /** As run, keeping the controller, so that the screen can be made again as a rotation does. */
    static <T extends Activity> ActivityController<T> started(Activity host, Class<T> expected) {
        // getNextStartedActivity takes the intent off the host's queue, so each call sees the next
        // one; the class-name check fails at once when the host started something else.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Hands the finished screen's result back to host. */
    static void answer(Activity host, Activity screen) {
        // The screen must already be finishing. Its own intent serves as the request, and its
        // result code and data are delivered to host, after which the looper is idled so the
        // host's handling runs.
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        shadowOf(host).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the stand-in sign-in screen the login screen starts, and hands its result back. */
    static void signIn(Activity login) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so run can then take it. The class is
        // loaded by name from the intent's component.
        Class<? extends Activity> screen = Class.forName(shadowOf(login).peekNextStartedActivity()
                .getComponent().getClassName()).asSubclass(Activity.class);
        answer(login, run(login, screen));
    }

    public static android.app.Dialog seen;

    /** The next dialog shown (some come after a delay). */
    public static AlertDialog awaitDialog() throws InterruptedException {
        // Polls up to 1000 times, each round sleeping 25 ms and advancing the looper 25 ms (about
        // 25 s in all), until the latest dialog differs from seen. idleFor moves the clock, so
        // dialogs posted with a delay appear.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == seen; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
        // The returned dialog becomes seen, so the next call waits for a newer one; on timeout the
        // old dialog, or null, comes back.
        return (AlertDialog) (seen = ShadowDialog.getLatestDialog());
    }

    /** Runs the Apple sign-in page the login screen opens; it redirects back with idToken and the state it was given. */
    static void signInWithApple(Activity login, String idToken) {
        FragmentActivity page = run(login, net.velnebex.passport.android.view.activity.WebViewActivity.class);
        // The authorize URL must carry the app's Apple client_id, and its state is sent back
        // unchanged in the redirect.
        Uri authorize = Uri.parse(page.getIntent().getStringExtra("WEB_VIEW_URL"));
        assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.apple_client_id), authorize.getQueryParameter("client_id"));
        String state = authorize.getQueryParameter("state");
        WebFragment web = (WebFragment) page.getSupportFragmentManager().findFragmentByTag("WebViewActivity");
        shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView,
                "mujipassport://signInWithApple?id_token=" + idToken + "&state=" + state);
        // The redirect ends the web activity with result code 1004, which answer then hands to the
        // login screen.
        assertEquals(1004, shadowOf(page).getResultCode());
        answer(login, page);
    }

    Member member(String googleId, String appleId) {
        // Barcode and salt both include nanoTime, so they differ between calls and between tests
        // on the shared server.
        Member member = new Member("2" + System.nanoTime() % 1000000000000L, "salt" + System.nanoTime(), "1234");
        member.googleId = googleId;
        member.appleId = appleId;
        server.members.put(member.barcodeNo, member);
        return member;
    }

    /** The success dialog's OK ends the login screen with 410, which closes the options with 410. */
    void assertRestored(Member member, ModalActivity modal, FragmentActivity login) throws Exception {
        AlertDialog dialog = awaitDialog();
        assertEquals(context.getString(R.string.restore_success), shadowOf(dialog).getMessage().toString());
        assertEquals(member.barcodeNo, prefs.getString("barcodeNo", ""));
        assertEquals(member.salt, prefs.getString("app_auth_key", ""));
        // userGCM must be on after a restore, alongside the new barcodeNo and app_auth_key.
        assertTrue(prefs.getBoolean("userGCM", false));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 410 travels from the login screen to the modal via answer, and the modal then finishes
        // with the same code.
        assertEquals(410, shadowOf(login).getResultCode());
        answer(modal, login);
        assertEquals(410, shadowOf(modal).getResultCode());
        assertTrue(modal.isFinishing());
    }

    @Test
    public void googleRestoreSignsInAndTakesOverTheLinkedMember() throws Exception {
        Member member = member("google-token-" + System.nanoTime(), "");
        ModalActivity modal = openOptions(new Bundle());
        modal.findViewById(R.id.google_restore_button).performClick();
        ActivityController<GoogleLoginActivity> made = started(modal, GoogleLoginActivity.class);
        GoogleLoginActivity google = made.get();
        assertEquals(2, google.getIntent().getIntExtra("googleProcessingType", 0));

        // Cancelled sign-in, the screen made again (as on rotation) while it was open: nothing is
        // said and the screen stays.
        google.findViewById(R.id.login_button).performClick();
        google = made.recreate().get();
        signIn(google);
        // A cancelled sign-in shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        // A Google account no member is linked with.
        System.setProperty("stubs.google.id_token", "unknown-token");
        google.findViewById(R.id.login_button).performClick();
        signIn(google);
        AlertDialog dialog = awaitDialog();
        assertEquals(context.getString(R.string.restore_invalid_id_error_description), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the error the login screen stays open for another try with a different token.
        assertTrue(!google.isFinishing());

        System.setProperty("stubs.google.id_token", member.googleId);
        google.findViewById(R.id.login_button).performClick();
        signIn(google);
        assertRestored(member, modal, google);

        // The main screen shows the restored member's card.
        prefs.edit().putBoolean("isAgree", true).putString("mujiPassportTermOfUseVersion", "1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("target", "1")).setup().get();
        TextView[] number = new TextView[1];
        // The array lets the lambda keep the view it found; the wait ends once the number view
        // exists and has text.
        SettingsTestKit.waitFor(() -> (number[0] = main.findViewById(R.id.membership_card_barcode_number)) != null
                && number[0].getText().length() > 0);
        assertEquals(member.barcodeNo, number[0].getText().toString().replace(" ", ""));
    }

    @Test
    public void appleRestoreTakesTheIdTokenFromTheSignInPagesRedirect() throws Exception {
        Member member = member("", "apple-token-" + System.nanoTime());
        ModalActivity modal = openOptions(new Bundle());
        modal.findViewById(R.id.apple_restore_button).performClick();
        // The login screen is recreated before its login is pressed, and it must still hold
        // exactly one fragment.
        AppleLoginActivity apple = started(modal, AppleLoginActivity.class).recreate().get();
        assertEquals(1, apple.getSupportFragmentManager().getFragments().size());
        apple.findViewById(R.id.login_button).performClick();
        signInWithApple(apple, member.appleId);
        assertRestored(member, modal, apple);
    }

    @Test
    public void lineRestoreHandsTheLineProfileBackToTheOptions() throws Exception {
        // The profile stored for line-token supplies mid and displayName, and the system
        // properties supply the sign-in's user id and name. The result must carry mid from the
        // profile and userId and nickname from the sign-in.
        server.lineProfiles.put("line-token", Map.of("mid", "U-line-mid", "displayName", "Line User"));
        System.setProperty("stubs.line.access_token", "line-token");
        System.setProperty("stubs.line.user_id", "U-line-user");
        System.setProperty("stubs.line.display_name", "Line User");
        Bundle extras = new Bundle();
        extras.putBoolean("restoreLine", true);
        ModalActivity modal = openOptions(extras);
        // The progress view shows while LINE's login runs and must be hidden once its result has
        // been answered.
        assertEquals(View.VISIBLE, modal.findViewById(R.id.mainProgressView).getVisibility());
        // Made again (as on rotation) while LINE's login is open.
        LineLoginActivity line = started(modal, LineLoginActivity.class).recreate().get();
        signIn(line);
        SettingsTestKit.waitFor(line::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(line).getResultCode());
        Intent result = shadowOf(line).getResultIntent();
        assertEquals("U-line-mid", result.getStringExtra("mid"));
        assertEquals("U-line-user", result.getStringExtra("userId"));
        assertEquals("Line User", result.getStringExtra("nickname"));
        answer(modal, line);
        assertEquals(View.GONE, modal.findViewById(R.id.mainProgressView).getVisibility());

        // The mail route opens the mail restore screen in its place.
        modal.findViewById(R.id.restore_muji_web_button).performClick();
        // Idling runs the transaction; RestoreMailFragment must then be in R.id.content of the
        // ModalActivity fragment's child manager.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(modal.getSupportFragmentManager().findFragmentByTag("ModalActivity").getChildFragmentManager()
                .findFragmentById(R.id.content) instanceof RestoreMailFragment);
    }

    @Test
    public void aLineProfileThatCannotBeHadEndsTheLineScreenWithAnError() throws Exception {
        // No lineProfiles entry exists for this token. LINE's screen must end with
        // RESULT_FIRST_USER, and the progress view must still be hidden afterwards.
        System.setProperty("stubs.line.access_token", "token-without-profile");
        Bundle extras = new Bundle();
        extras.putBoolean("restoreLine", true);
        ModalActivity modal = openOptions(extras);
        LineLoginActivity line = run(modal, LineLoginActivity.class);
        signIn(line);
        SettingsTestKit.waitFor(line::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(line).getResultCode());
        answer(modal, line);
        assertEquals(View.GONE, modal.findViewById(R.id.mainProgressView).getVisibility());
    }
}
