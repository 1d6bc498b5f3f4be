/*
 * Tests the app settings screen over a shared stub server. open() starts the main screen, waits
 * until it has stored the server's push flags, then opens settings from the drawer and waits for
 * its load to end. Each test flips a switch and then checks the stub member, the preferences and
 * the Pinpoint endpoint the fragment holds. The auth key in the preferences decides whether the
 * server accepts a change. Holding the server's monitor delays its answers, which lets a test
 * touch a switch before the settings arrive, or leave the screen before a change is answered.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ApiStubServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/**
 * App settings from the side menu: the push switches follow the member's settings on the server,
 * a change is registered there, kept and sent to Pinpoint (with the FCM token), a refused one is
 * turned back; the rows open the language and account deletion screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsFragmentTest {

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
     * Any server-side state the test needs must be set on the member before this call, because
     * starting the main screen reads it.
     */
    AppSettingsFragment open(Member member) throws Exception {
        ActivityController<MainActivity> main = SettingsTestKit.main();
        // the main screen's start ends by keeping the server's push flags; a change made before would be overwritten
        SettingsTestKit.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(context).getString("campaignPush", "").isEmpty());
        // Opened only after the main screen has stored its flags, so nothing it writes later can
        // overwrite what the settings screen changes.
        ModalActivity modal = SettingsTestKit.fromDrawer(main.get(), R.id.app_settings_button);
        AppSettingsFragment screen = (AppSettingsFragment) SettingsTestKit.top(modal);
        // The switches show the server's values only once loading ends; a click before then races
        // the load.
        SettingsTestKit.waitFor(() -> !screen.loading);
        return screen;
    }

    @Test
    public void switchesFollowTheServerAndAChangeIsRegisteredKeptAndSentToPinpoint() throws Exception {
        Member member = SettingsTestKit.signIn(server, context);
        // With "1" the remind switch shows unchecked, while the untouched campaign flag leaves its
        // switch checked; this proves each switch follows its own flag.
        member.remindPush = "1";
        AppSettingsFragment screen = open(member);
        assertFalse(screen.remindSwitch.isChecked());
        assertTrue(screen.campaignSwitch.isChecked());
        // Nothing has changed yet, so the modal's result is still UN_SET.
        assertEquals(MainActivity.SettingResult.UN_SET.getResult(), shadowOf(screen.getActivity()).getResultCode());

        // Unchecking campaign is stored as "1" on the server and in the preferences, and as "off"
        // on the Pinpoint endpoint.
        screen.campaignSwitch.performClick();

        // The server write and the Pinpoint update both finish asynchronously, so the wait covers
        // both before the asserts read them.
        SettingsTestKit.waitFor(() -> "1".equals(member.campaignPush)
                && Arrays.asList("off").equals(screen.pinpointManager.getTargetingClient().currentEndpoint().getAttribute("CampaignPush")));
        assertEquals("1", member.campaignPush);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("campaignPush", ""));
        assertEquals(Arrays.asList("off"), screen.pinpointManager.getTargetingClient().currentEndpoint().getAttribute("CampaignPush"));
        // RemindPush is sent too, as "off" from the member's "1", so an update carries both
        // attributes and not only the one that changed.
        assertEquals(Arrays.asList("off"), screen.pinpointManager.getTargetingClient().currentEndpoint().getAttribute("RemindPush"));
        // The endpoint's device token must equal the current FCM token, and the opt-out stays NONE
        // even with both switches off.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), screen.pinpointManager.getNotificationClient().getDeviceToken());
        assertEquals("NONE", screen.pinpointManager.getTargetingClient().currentEndpoint().getOptOut());

        // The rows are checked last: language opens its screen, back returns to settings, and the
        // deletion row opens its own screen.
        screen.getView().findViewById(R.id.lang_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ModalActivity modal = (ModalActivity) screen.getActivity();
        assertTrue(SettingsTestKit.top(modal) instanceof LangSettingsFragment);
        modal.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsTestKit.top(modal).getView().findViewById(R.id.delete_account_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsTestKit.top(modal) instanceof AccountDeleteFragment);
    }

    @Test
    public void aRefusedChangeTurnsTheSwitchBackAndSaysSo() throws Exception {
        Member member = SettingsTestKit.signIn(server, context);
        AppSettingsFragment screen = open(member);
        // The wrong key is set after the load, so only the change request fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_auth_key", "wrong").commit();

        screen.remindSwitch.performClick();

        SettingsTestKit.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The refused click is turned back to checked, and the server still holds "0".
        assertTrue(screen.remindSwitch.isChecked());
        assertEquals("0", member.remindPush);
        assertEquals(context.getString(R.string.regist_error_description),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aSwitchTouchedBeforeTheSettingsComeAndAChangeDoneAfterLeavingAreKept() throws Exception {
        Member member = SettingsTestKit.signIn(server, context);
        ActivityController<MainActivity> main = SettingsTestKit.main();
        SettingsTestKit.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(context).getString("campaignPush", "").isEmpty());
        AppSettingsFragment screen;
        // The click lands while the server is held, before the settings come; the assert after the
        // load pins what the switch shows once they arrive.
        synchronized (server) { // the server answers once this block ends
            screen = (AppSettingsFragment) SettingsTestKit.top(SettingsTestKit.fromDrawer(main.get(), R.id.app_settings_button));
            screen.remindSwitch.performClick();
        }
        SettingsTestKit.waitFor(() -> !screen.loading);
        assertTrue(screen.remindSwitch.isChecked());

        // The second click is made and the screen is left before the server answers; the change
        // must still reach the server, the preferences and Pinpoint.
        synchronized (server) {
            screen.remindSwitch.performClick();
            screen.getParentFragmentManager().popBackStackImmediate(); // the screen is left
        }
        SettingsTestKit.waitFor(() -> Arrays.asList("off").equals(screen.pinpointManager.getTargetingClient().currentEndpoint().getAttribute("RemindPush")));
        assertEquals("1", member.remindPush);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("remindPush", ""));
    }
}
