/*
 * Robolectric tests of the introduction screen's restore options against the stub server. choose
 * opens IntroductionActivity, taps restore and picks an item from the list dialog. The mail test
 * then drives RestoreDialogFragment through the help link, a wrong password and a right one. The
 * Google test feeds results back as if GoogleLoginActivity had returned. awaitDialog comes from
 * RestoreOptionsFragmentTest, and choose sets that class's seen field before it is used.
 */
package app.ui.dialog;

import static app.coupon.view.RestoreOptionsFragmentTest.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import app.coupon.view.RestoreOptionsFragmentTest;
import app.settings.SettingsTestKit;

import net.velnebex.passport.android.AgreementActivity;
import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.IntroductionActivity;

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

/** The introduction's restore list: the mail restore dialog, and the Google restore's result. */
@RunWith(RobolectricTestRunner.class)
public class RestoreDialogFragmentTest {

    static ApiStubServer server;
    /**
     * The default preferences the restore writes to; the tests read barcodeNo and app_auth_key
     * from them.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext());
    /**
     * Set by choose and used by the rest of each test.
     */
    IntroductionActivity intro;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SettingsTestKit.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    void choose(int item) {
        intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        intro.findViewById(R.id.introduction_restore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 is the mail restore and item 2 the Google restore, as the two tests use them.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        // Hands the dialog now showing to RestoreOptionsFragmentTest.seen before any awaitDialog
        // call.
        RestoreOptionsFragmentTest.seen = ShadowDialog.getLatestDialog();
    }

    @Test
    public void mailRestoreStoresTheMemberAndGoesOnToTheTerms() throws Exception {
        // A new barcode of at most 13 digits for each run, with a mail and password that the
        // restore must match.
        Member member = new Member("2" + System.nanoTime() % 1000000000000L, "mail-salt", "1234");
        member.mail = "intro@example.com";
        member.password = "secret";
        server.members.put(member.barcodeNo, member);
        choose(0);
        // The mail dialog is shown under the tag "RestoreOnlyDialogFragment".
        RestoreDialogFragment dialog = (RestoreDialogFragment) intro.getSupportFragmentManager().findFragmentByTag("RestoreOnlyDialogFragment");
        EditText mail = dialog.rootView.findViewById(R.id.settingsRestoreIdInput);
        EditText password = dialog.rootView.findViewById(R.id.settingsRestorePinInput);
        dialog.rootView.findViewById(R.id.helpButton).performClick();
        // Help first shows a confirm dialog; only its positive button opens the browser.
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains(intro.getString(R.string.web_url_forget_password)));

        mail.setText("intro@example.com");
        // With a mail but no password, the restore button stays disabled.
        assertFalse(dialog.restoreButton.isEnabled());
        password.setText("wrong");
        dialog.restoreButton.performClick();
        AlertDialog error = awaitDialog();
        // A wrong password gives the mail error message, enables the button again, and stores no
        // barcode.
        assertEquals(intro.getString(R.string.restore_failed_mail_error_description), shadowOf(error).getMessage().toString());
        assertTrue(dialog.restoreButton.isEnabled());
        assertFalse(prefs.contains("barcodeNo"));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        password.setText("secret");
        dialog.restoreButton.performClick();
        AlertDialog success = awaitDialog();
        assertEquals(intro.getString(R.string.restore_success), shadowOf(success).getMessage().toString());
        // Success stores the member's barcode, and its salt as app_auth_key, the same pair
        // SettingsTestKit.signIn writes.
        assertEquals(member.barcodeNo, prefs.getString("barcodeNo", ""));
        assertEquals("mail-salt", prefs.getString("app_auth_key", ""));
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming success moves on to AgreementActivity and finishes the introduction.
        assertEquals(AgreementActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void googleRestoreGoesOnToTheTermsOnlyWhenItEndsWith410() throws Exception {
        choose(2);
        Intent google = shadowOf(intro).getNextStartedActivity();
        assertEquals(GoogleLoginActivity.class.getName(), google.getComponent().getClassName());
        // The Google screen is started with googleProcessingType 2; a missing extra would read as
        // the default 0 and fail here.
        assertEquals(2, google.getIntExtra("googleProcessingType", 0));
        // Credentials are written before the cancel, so the next checks show that a cancelled
        // result removes them.
        prefs.edit().putString("barcodeNo", "2000000000001").putString("app_auth_key", "k").commit();
        shadowOf(intro).receiveResult(google, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains("barcodeNo"));
        assertFalse(prefs.contains("app_auth_key"));
        // Result code 410, with an intent, is the outcome that moves on to AgreementActivity.
        shadowOf(intro).receiveResult(google, 410, new Intent());
        assertEquals(AgreementActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
