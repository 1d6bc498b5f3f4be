/*
 * Drives account deletion end to end under Robolectric, against one stub server that all tests of
 * the class share. deleteFromTheScreen loads the account and opens the settings modal from the
 * drawer. It then writes the auth key and walks the screen through the agreement, delete and the
 * confirm dialog. Finally it builds the deletion activity from the intent the modal started and
 * hands its result back to the modal. The tests then read the modal's result, pass it on to the
 * main activity, and check the stub member and the preferences. The auth key written before the
 * screen acts decides whether the server's first check passes.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.api.AccountApi;

import framework.app.base.core.api.auth.AuthService;

import java.util.concurrent.atomic.AtomicReference;

import net.velnebex.passport.android.AccountDeleteActivity;
import net.velnebex.passport.android.IntroductionActivity;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;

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
 * Account deletion from app settings: the member's masked phone, the agreement, the confirmation,
 * then the deletion chain against the stub server; success closes settings as deleted and the main
 * screen goes back to the introduction, a refused step shows its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDeleteFragmentTest {

    /**
     * Started once before the class's tests and stopped after the last one; each test signs a
     * member in on it through SettingsTestKit.
     */
    static ApiStubServer server;
    Context context = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() throws Exception {
        server = SettingsTestKit.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Set by deleteFromTheScreen, so that a test can later hand the modal's result to the main
     * activity itself.
     */
    MainActivity main;

    /**
     * Opens the screen from the side menu's app settings, ticks the agreement, deletes, confirms
     * and runs the deletion it starts.
     */
    ModalActivity deleteFromTheScreen(Member member, String authKey) throws Exception {
        // The account load is awaited before the main screen starts, so the kept member is in
        // place when the settings open.
        AtomicReference<Object> outcome = new AtomicReference<>();
        new AccountApi(context).load(SettingsTestKit.into(outcome), false);
        SettingsTestKit.await(outcome);
        main = SettingsTestKit.main().get();
        ModalActivity modal = SettingsTestKit.fromDrawer(main, R.id.app_settings_button);
        // Written after the modal opens but before the deletion screen acts, so the deletion's
        // requests carry this key; the refused test passes a wrong one to make the first check
        // fail.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_auth_key", authKey).commit();
        SettingsTestKit.top(modal).getView().findViewById(R.id.delete_account_area).performClick();
        // Runs the fragment transaction the click posted, so the deletion screen is on top before
        // it is cast below.
        shadowOf(Looper.getMainLooper()).idle();
        AccountDeleteFragment screen = (AccountDeleteFragment) SettingsTestKit.top(modal);
        // The member info comes in asynchronously, and the phone text and the buttons are used
        // only once it is set.
        SettingsTestKit.waitFor(() -> screen.memberInfo != null);
        // An empty phone skips the check, since every string ends with the empty string and the
        // assert would prove nothing.
        if (member.tel.length() > 0) {
            assertTrue(((TextView) modal.findViewById(R.id.account_delete_net_store_mail)).getText().toString().endsWith(member.tel));
        }
        screen.agreeCheckBox.performClick();
        screen.deleteButton.performClick();
        // The confirm dialog appears only after the agreement is ticked and delete is pressed, in
        // that order.
        SettingsTestKit.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button is what makes the modal start the deletion activity for a
        // result; peeking leaves that intent queued for the next line to take.
        SettingsTestKit.waitFor(() -> shadowOf(modal).peekNextStartedActivityForResult() != null);

        Intent deletion = shadowOf(modal).getNextStartedActivityForResult().intent;
        // Robolectric does not launch the started activity, so it is built from the same intent,
        // run until it finishes, and its result handed back to the modal by hand.
        AccountDeleteActivity chain = Robolectric.buildActivity(AccountDeleteActivity.class, deletion).setup().get();
        SettingsTestKit.waitFor(chain::isFinishing);
        shadowOf(modal).receiveResult(deletion, shadowOf(chain).getResultCode(), shadowOf(chain).getResultIntent());
        // Lets the modal act on the result: it finishes with RESULT_DELETED, or it shows the
        // dialog of the step that was refused.
        shadowOf(Looper.getMainLooper()).idle();
        return modal;
    }

    @Test
    public void deletedMemberIsGoneLocalDataWipedAndLoginRefused() throws Exception {
        Member member = SettingsTestKit.signIn(server, context);
        member.tel = "0912345678";
        member.googleId = "google-1";
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("defaultUserIconPath", "icon.png").commit();

        // The member's salt is the auth key the successful path needs; the refused test passes
        // another value.
        ModalActivity modal = deleteFromTheScreen(member, member.salt);

        assertEquals(AccountDeleteFragment.RESULT_DELETED, shadowOf(modal).getResultCode());
        assertTrue(modal.isFinishing());
        // The main activity gets the modal's result as it would on return; this is what finishes
        // it and starts the introduction.
        shadowOf(main).receiveResult(modal.getIntent(), shadowOf(modal).getResultCode(), shadowOf(modal).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(IntroductionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(member.deleted);
        assertEquals("", member.tel);
        assertEquals("", member.googleId);
        // Deletion clears the stored barcode number but leaves the icon path written before the
        // deletion in place.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("barcodeNo", ""));
        assertEquals("icon.png", PreferenceManager.getDefaultSharedPreferences(context).getString("defaultUserIconPath", ""));

        // Puts back the credentials the deletion wiped, so the authentication is tried with the
        // deleted member's barcode and pin rather than with empty values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", member.barcodeNo)
                .putString("barcodePin", member.pin).commit();
        AtomicReference<Object> outcome = new AtomicReference<>();
        new AuthService(context).authenticate(SettingsTestKit.into(outcome));
        assertEquals(201, SettingsTestKit.await(outcome));
    }

    @Test
    public void leavingBeforeTheMemberComesShowsNothing() throws Exception {
        Member member = SettingsTestKit.signIn(server, context);
        member.tel = "0912345678";
        AccountDeleteFragment screen;
        // The member info comes back to a screen that is already off the back stack; it must still
        // be stored without anything failing.
        synchronized (server) { // the server answers once this block ends
            screen = SettingsTestKit.open(AccountDeleteFragment.class);
            screen.getParentFragmentManager().popBackStackImmediate(); // the screen is left
        }
        SettingsTestKit.waitFor(() -> screen.memberInfo != null);
        assertEquals(member.tel, screen.memberInfo.tel);
    }

    @Test
    public void aRefusedFirstCheckShowsItsDialogAndKeepsTheMember() throws Exception {
        Member member = SettingsTestKit.signIn(server, context);

        // A wrong auth key makes the first check fail, so the chain stops before anything is
        // deleted and the modal stays open.
        ModalActivity modal = deleteFromTheScreen(member, "wrong");

        assertTrue(!modal.isFinishing());
        assertTrue(!member.deleted);
        // The dialog left on screen carries the first check's message.
        assertEquals(context.getString(R.string.account_delete_error_deleteMemberCheck1_time_out),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
