/*
 * Restores a member by mail and password through RestoreMailFragment, opened with SettingsTestKit
 * against a class-wide ApiStubServer. Each test first signs in some member, then adds a second
 * member with a mail and a password to the server. restoreWith fills both inputs, presses restore
 * and waits for the dialog that follows. A successful restore must overwrite the stored barcodeNo
 * and app_auth_key with the restored member's and finish with 410 once the dialog is dismissed. A
 * wrong password must leave the signed-in member in place and the button usable.
 */
package app.coupon.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import app.settings.SettingsTestKit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ApiStubServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/** Restore by mail and password against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class RestoreMailFragmentTest {

    /**
     * Static so that it is started once for the class; members added by each test stay in its map.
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

    Member signedIn;
    RestoreMailFragment screen;

    /**
     * Signs in a member, opens the screen and types mail and password. The restore button must be
     * disabled while the inputs are empty, enabled once both are filled, and disabled again right
     * after the click while the request runs. The latest dialog is returned after waiting for one
     * to appear.
     */
    AlertDialog restoreWith(String mail, String password) throws Exception {
        signedIn = SettingsTestKit.signIn(server, context);
        screen = SettingsTestKit.open(RestoreMailFragment.class);
        android.view.View root = screen.getView();
        assertFalse(root.findViewById(R.id.restoreButton).isEnabled());
        ((EditText) root.findViewById(R.id.settingsRestoreMailInput)).setText(mail);
        ((EditText) root.findViewById(R.id.settingsRestorePasswordInput)).setText(password);
        assertTrue(root.findViewById(R.id.restoreButton).isEnabled());
        root.findViewById(R.id.restoreButton).performClick();
        assertFalse(root.findViewById(R.id.restoreButton).isEnabled());
        SettingsTestKit.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void restoreStoresTheMembersBarcodeAndKeyAndFinishesWith410() throws Exception {
        // The barcode is "2" joined as text to nanoTime modulo 10^12, so members added by
        // different tests to the shared server differ. Its salt is what app_auth_key must become.
        Member member = new Member("2" + System.nanoTime() % 1000000000000L, "restored-salt", "4321");
        member.mail = "restore@example.com";
        member.password = "secret";
        server.members.put(member.barcodeNo, member);

        AlertDialog dialog = restoreWith("restore@example.com", "secret");
        // Both preferences are already written when the dialog appears, before OK is pressed.
        assertEquals(member.barcodeNo, PreferenceManager.getDefaultSharedPreferences(context).getString("barcodeNo", ""));
        assertEquals("restored-salt", PreferenceManager.getDefaultSharedPreferences(context).getString("app_auth_key", ""));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // OK ends the screen's activity with result code 410 and finishes it.
        assertEquals(410, shadowOf(screen.getActivity()).getResultCode());
        assertTrue(screen.getActivity().isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheMailErrorKeepsTheOldMemberAndLetsTheUserRetry() throws Exception {
        Member member = new Member("2" + System.nanoTime() % 1000000000000L, "other-salt", "4321");
        member.mail = "wrong@example.com";
        member.password = "secret";
        server.members.put(member.barcodeNo, member);

        AlertDialog dialog = restoreWith("wrong@example.com", "nope");
        // The stored barcode is still the one signIn wrote, and the dialog shows the mail error
        // text.
        assertEquals(signedIn.barcodeNo, PreferenceManager.getDefaultSharedPreferences(context).getString("barcodeNo", ""));
        assertEquals(context.getString(R.string.restore_failed_mail_error_description),
                shadowOf(dialog).getMessage().toString());
        // The button is enabled again so that the user can retry.
        assertTrue(screen.getView().findViewById(R.id.restoreButton).isEnabled());
    }
}
