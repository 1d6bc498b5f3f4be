/*
 * Runs the app's launcher start end to end under Robolectric against a stub API server. The splash
 * picks among introduction, agreement, store follow, maintenance, forced update and the main
 * screen, and each test follows the chain of started activities. The helpers nextStarted, await
 * and press pump the main looper and sleep in bounded loops, because server replies arrive on
 * background threads. They, member and agree are static so SchemeActivityTest reuses them. The
 * server is static and shared, so setUp restores its version, maintenance, agreement and icon
 * fields, and a test that stops it starts a fresh one and assigns it back.
 */
package net.velnebex.passport.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.image.FileCacheUtil;

import java.time.Duration;

import net.velnebex.passport.android.common.MujiApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ApiStubServer;
import server.TestServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/**
 * The start from the launcher against the stub server: sign-up on an empty device, the next
 * launches of a member, maintenance, a forced update and new terms.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * Static and reassigned by tests that restart the server, so the teardown stops whichever
     * instance is current.
     */
    static ApiStubServer server;
    Application app;
    SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
        System.clearProperty("stubs.location");
    }

    @Before
    public void setUp() {
        server.minVersion = "1.0.0";
        server.maintenanceMessage = null;
        server.agreementVersion = "1";
        server.defaultIconUrl = null;
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both permissions are granted by default so the splash never stops to ask;
        // theNotificationQuestionComesBeforeTheNextScreen denies one again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the app until it starts an activity, and returns that activity's intent. */
    public static Intent nextStarted() throws InterruptedException {
        // At most 1000 rounds, each a 20 ms sleep plus 100 ms of looper time, which is roughly 20
        // s of wall time; an activity already queued returns at once without sleeping, and null
        // comes back if nothing starts in time.
        for (int i = 0; i < 1000; i++) {
            Intent next = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
            if (next != null) return next;
            // The real sleep gives background network threads time to finish, and idleFor then
            // runs the main-looper work they posted, including delayed posts up to 100 ms.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    Activity launch(Intent intent, Class<? extends Activity> expected) throws Exception {
        // Fails fast when the flow went to a different screen than expected, before building
        // anything.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Runs the app until the condition holds. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Stops silently after 1000 rounds even if the condition never holds, leaving the failure
        // to the caller's next assertion.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void await(View view) throws InterruptedException {
        // Waits until the view is visible and, for a RecyclerView, has at least one child laid
        // out; plain idle() runs only work already due and never advances the clock.
        for (int i = 0; i < 1000 && (view.getVisibility() != View.VISIBLE || view instanceof RecyclerView && ((RecyclerView) view).getChildCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the app until the dialog under the tag shows, and presses its button. */
    public static void press(FragmentActivity activity, String tag, int button) throws InterruptedException {
        DialogFragment dialog = null;
        // Looks the fragment up again each round, because it can be added before its Dialog
        // exists; both must exist before a button can be clicked.
        for (int i = 0; i < 1000 && (dialog == null || dialog.getDialog() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dialog = find(activity.getSupportFragmentManager(), tag);
        }
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog under the tag in this manager or a fragment's child manager. */
    static DialogFragment find(androidx.fragment.app.FragmentManager manager, String tag) {
        // Depth first: a direct tag match in this manager wins, otherwise each fragment's child
        // manager is searched until one match is found.
        DialogFragment found = (DialogFragment) manager.findFragmentByTag(tag);
        for (androidx.fragment.app.Fragment child : manager.getFragments()) {
            // Fragments without a host are skipped because getChildFragmentManager throws for a
            // fragment that is not attached.
            if (found == null && child.getHost() != null) found = find(child.getChildFragmentManager(), tag);
        }
        return found;
    }

    /** Ticks every consent box shown and agrees. */
    static void agree(AgreementActivity agreement) throws InterruptedException {
        RecyclerView consents = agreement.findViewById(R.id.consent_recycler);
        await(consents);
        for (int i = 0; i < consents.getChildCount(); i++) {
            // Expects each consent row's first child to be its CheckBox.
            android.widget.CheckBox box = (android.widget.CheckBox) ((ViewGroup) consents.getChildAt(i)).getChildAt(0);
            box.performClick();
            assertTrue(box.isChecked());
        }
        // The agree button is checked only after every box is ticked, then clicked to start the
        // next step.
        assertTrue(agreement.agreeButton.isShown() && agreement.agreeButton.isEnabled());
        agreement.agreeButton.performClick();
    }

    void member() {
        member(server);
    }

    /** A member on the server and on this device, agreed to terms version 1. */
    public static void member(ApiStubServer server) {
        // The server member has barcode 2000000000009, salt salt9 and pin 1234.
        server.members.put("2000000000009", new Member("2000000000009", "salt9", "1234"));
        // The device stores the same barcode, the salt as auth key, isAgree true and terms version
        // 1, which matches setUp's agreementVersion 1. commit() writes synchronously, so the
        // splash reads the values at once.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit().putString("barcodeNo", "2000000000009").putString("app_auth_key", "salt9")
                .putBoolean("isAgree", true).putString("mujiPassportTermOfUseVersion", "1").commit();
    }

    @Test
    public void firstLaunchSignsUpAndFollowsAChosenShop() throws Exception {
        // The location sits on shop 0101's coordinates, so that shop heads the nearby list that is
        // followed below.
        System.setProperty("stubs.location", "25.0478,121.5170");
        server.shops.addShop("0101", "Taipei Station", "tw", 25.0478, 121.5170, "Taipei");
        // The target 5 extra given to the splash is expected to reach the ModalActivity prompt
        // after sign-up.
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("target", "5")).setup();
        launch(nextStarted(), IntroductionActivity.class).findViewById(R.id.introduction_start_button).performClick();
        agree((AgreementActivity) launch(nextStarted(), AgreementActivity.class));
        FragmentActivity follow = (FragmentActivity) launch(nextStarted(), StoreFollowActivity.class);
        // Agreeing registered a new member: the barcode stored on the device exists on the server.
        assertTrue(server.members.containsKey(prefs.getString("barcodeNo", "")));
        press(follow, "DialogFragment", DialogInterface.BUTTON_POSITIVE);
        RecyclerView shops = follow.findViewById(R.id.shop_follow_nearby_store_recycler);
        await(shops);
        shops.getChildAt(0).findViewById(R.id.follow_button).performClick();
        follow.findViewById(R.id.start_up_app_button).performClick();
        Intent prompt = nextStarted();
        assertEquals(ModalActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("5", prompt.getStringExtra("target"));
        Intent service;
        // Skips the other started services until IntroFollowStoreService, whose store_codes extra
        // should hold only 0101.
        do service = shadowOf(app).getNextStartedService();
        while (!service.getComponent().getClassName().endsWith("IntroFollowStoreService"));
        assertEquals("[0101]", String.valueOf(service.getStringArrayListExtra("store_codes")));
        launch(prompt, ModalActivity.class).findViewById(R.id.button_skip).performClick();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A new member is expected to open on the membership card tab.
        assertEquals(MainActivity.Tab.MEMBERSHIP_CARD.getIndex(), main.getIntExtra("FIRST_BOTTOM_NAVIGATION", -1));
    }

    @Test
    public void aMemberGoesToMain() throws Exception {
        member();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The minVersion 1.0.0 set in setUp does not force an update.
        assertFalse(MujiApplication.instance.forceUpdate);
        Intent refresh;
        do refresh = shadowOf(app).getNextStartedService();
        while (!refresh.getComponent().getClassName().endsWith("GeneralListService"));
        // Removing the stored list and running the splash's GeneralListService intent by hand
        // makes a fresh generalList value proof that the service fetched and saved it.
        prefs.edit().remove("generalList").commit();
        Robolectric.buildService(net.velnebex.passport.android.service.GeneralListService.class, refresh).create().startCommand(0, 1);
        await(() -> prefs.contains("generalList"));
        assertTrue(prefs.getString("generalList", "").contains("minversion"));
    }

    @Test
    public void theNotificationQuestionComesBeforeTheNextScreen() throws Exception {
        member();
        // With notifications denied, the splash is expected to ask before moving on.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> shadowOf(splash).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // The permission request is the only activity started; MainActivity waits for its result.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Passing a denial back through onRequestPermissionsResult lets the splash continue to
        // MainActivity.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aNewDefaultIconReplacesTheCachedOne() throws Exception {
        member();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A 4x4 bitmap compressed to JPEG gives the stub server real image bytes to serve as the
        // new default icon.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.settings.icons.put("2000000000009", jpeg.toByteArray());
        server.defaultIconUrl = "http://127.0.0.1:18080/icons/2000000000009.jpg";
        java.io.File icons = new java.io.File(app.getFilesDir(), FileCacheUtil.CacheFileType.DEFAULT_USER_ICON.toString());
        java.io.File old = new java.io.File(icons, "old.jpg");
        // The icon cache is seeded with a stale file and a stored path to it, so the test can see
        // the path replaced and the old file removed.
        assertTrue(icons.mkdirs() && old.createNewFile());
        prefs.edit().putString("defaultUserIconPath", "http://127.0.0.1:18080/icons/old.jpg").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(server.defaultIconUrl, prefs.getString("defaultUserIconPath", ""));
        // Waits for the download: exactly one file left and the old one gone.
        await(() -> icons.list().length == 1 && !old.exists());
        assertEquals(1, icons.list().length);
        assertFalse(old.exists());
    }

    @Test
    public void theStoredPinGetsTheAuthKey() throws Exception {
        member();
        // With no auth key but a stored pin, the splash is expected to exchange the pin for the
        // key salt9.
        prefs.edit().remove("app_auth_key").putString("barcodePin", "1234").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("salt9", prefs.getString("app_auth_key", ""));
    }

    @Test
    public void aRestoredMemberAgreesIntoMain() throws Exception {
        member();
        // A stored member with isAgree false goes through the introduction and the terms before
        // reaching main, and keeps its barcode.
        prefs.edit().putBoolean("isAgree", false).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        launch(nextStarted(), IntroductionActivity.class).findViewById(R.id.introduction_start_button).performClick();
        agree((AgreementActivity) launch(nextStarted(), AgreementActivity.class));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs.getBoolean("isAgree", false));
        assertEquals("2000000000009", prefs.getString("barcodeNo", ""));
    }

    @Test
    public void aRefusedPinShowsTheErrorAndDismissingRetries() throws Exception {
        member();
        Member member = server.members.get("2000000000009");
        // The server pin 5555 differs from the stored 1234, so the exchange is refused and the
        // error dialog shows. The pin is set back before pressing, so the retry succeeds.
        member.pin = "5555";
        prefs.edit().remove("app_auth_key").putString("barcodePin", "1234").commit();
        FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> splash.getSupportFragmentManager().findFragmentByTag("CheckBarcodePinErrorDialog") != null);
        member.pin = "1234";
        press(splash, "CheckBarcodePinErrorDialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("salt9", prefs.getString("app_auth_key", ""));
    }

    static void choose(IntroductionActivity intro, int item) {
        // Opens the restore list dialog and clicks the item at the given index; each idle runs the
        // posted show or choice handling.
        intro.findViewById(R.id.introduction_restore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment list = find(intro.getSupportFragmentManager(), "DialogFragment");
        assertTrue(list.getDialog().isShowing());
        shadowOf((AlertDialog) list.getDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRestoreChoicesLeadBackOrToTheTerms() throws Exception {
        Member member = new Member("2000000000017", "salt17", "4321");
        member.mail = "hana@example.com";
        member.password = "pw17";
        server.members.put(member.barcodeNo, member);
        // Stale credentials on the device; cancelling the Google login is expected to remove both
        // keys.
        prefs.edit().putString("barcodeNo", "2000000000001").putString("app_auth_key", "salt1").commit();
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        choose(intro, 2);
        org.robolectric.shadows.ShadowActivity.IntentForResult google = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(GoogleLoginActivity.class.getName(), google.intent.getComponent().getClassName());
        // Item 2 starts GoogleLoginActivity for a result with processing type 2.
        assertEquals(2, google.intent.getIntExtra("googleProcessingType", 0));
        shadowOf(intro).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains("barcodeNo") || prefs.contains("app_auth_key"));

        // Item 0 opens the restore form. Member 2000000000017's mail and password restore that
        // barcode, and confirming the result dialog leads to the terms.
        choose(intro, 0);
        View restore = find(intro.getSupportFragmentManager(), "RestoreOnlyDialogFragment").getDialog().getWindow().getDecorView();
        ((TextView) restore.findViewById(R.id.settingsRestoreIdInput)).setText("hana@example.com");
        ((TextView) restore.findViewById(R.id.settingsRestorePinInput)).setText("pw17");
        restore.findViewById(R.id.restoreButton).performClick();
        press(intro, "DialogFragment", DialogInterface.BUTTON_POSITIVE);
        assertEquals(AgreementActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("2000000000017", prefs.getString("barcodeNo", ""));
    }

    @Test
    public void anAppBelowTheMinimumVersionIsForcedToUpdate() throws Exception {
        member();
        // Against minVersion 1.0.10, the splash is expected to set forceUpdate and still open
        // MainActivity.
        server.minVersion = "1.0.10";
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = (MainActivity) launch(nextStarted(), MainActivity.class);
        assertTrue(MujiApplication.instance.forceUpdate);
        // The main screen's first start after the splash shows the version-up dialog.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment") != null);
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment")).getDialog().getWindow().getDecorView();
        // Cancel removes the dialog; the action bar's left button brings it back, and its store
        // button then starts an ACTION_VIEW.
        dialog.findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment"));
        main.findViewById(R.id.actionbar_left_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("VersionUpDialogFragment")).getDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.showGooglePlayStoreButton).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void maintenanceShowsItsMessageAndBackLeaves() throws Exception {
        member();
        server.maintenanceMessage = "Back at noon";
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Turned, it still shows one maintenance screen.
        FragmentActivity maintenance = Robolectric.buildActivity(net.velnebex.passport.android.view.activity.MaintenanceActivity.class, nextStarted())
                .setup().recreate().get();
        assertEquals(1, maintenance.getSupportFragmentManager().getFragments().size());
        assertEquals("Back at noon", ((TextView) maintenance.findViewById(R.id.maintenance_message_text)).getText().toString());
        // The barcode is shown in groups of four: 2000000000009 becomes 2000 0000 0000 9.
        assertEquals("2000 0000 0000 9", ((TextView) maintenance.findViewById(R.id.maintenance_barcode_number)).getText().toString());
        assertTrue(((android.widget.ImageView) maintenance.findViewById(R.id.maintenance_barcode_image)).getDrawable() != null);
        maintenance.findViewById(R.id.maintenance_barcode_area).performClick();
        // Tapping the barcode area sets window brightness to full, 1.0.
        assertEquals(1f, maintenance.getWindow().getAttributes().screenBrightness, 0f);
        maintenance.findViewById(R.id.maintenance_link_learn_more).performClick();
        // The learn-more page URL carries the member's barcode as the appvi parameter.
        assertEquals("http://127.0.0.1:18080/maintenance?appvi=2000000000009", shadowOf(app).getNextStartedActivity().getStringExtra("WEB_VIEW_URL"));
        // Back finishes the maintenance screen instead of going on with the flow.
        maintenance.onBackPressed();
        assertTrue(maintenance.isFinishing());
    }

    @Test
    public void newTermsAreAgreedIntoOneMainScreen() throws Exception {
        member();
        server.agreementVersion = "2";
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("target", "5")).setup();
        AgreementActivity agreement = (AgreementActivity) launch(nextStarted(), AgreementActivity.class);
        // A stored member facing terms version 2 first sees the updated-terms message.
        assertEquals("The terms of use have been updated.", message(agreement));
        agree(agreement);
        // After agreeing, exactly one activity starts, carrying the splash's target extra, and the
        // stored terms version becomes 2.
        assertEquals("5", shadowOf(app).getNextStartedActivity().getStringExtra("target"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("2", prefs.getString("mujiPassportTermOfUseVersion", ""));
    }

    @Test
    public void anUnknownMemberIsResetToTheIntroduction() throws Exception {
        member();
        // With the member unknown to the server, pressing the dialog's positive button resets the
        // device. Every preference except defaultUserIconPath is cleared and the introduction
        // starts.
        server.members.clear();
        prefs.edit().putString("defaultUserIconPath", "icon.png").commit();
        press(Robolectric.buildActivity(SplashActivity.class).setup().get(), "DialogFragment", DialogInterface.BUTTON_POSITIVE);
        assertEquals(IntroductionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[defaultUserIconPath]", prefs.getAll().keySet().toString());
    }

    @Test
    public void theTermsReloadAfterANetworkError() throws Exception {
        // The server is down when the terms load, so an error alert appears. A fresh server is
        // assigned back before its positive button reloads the terms, and a new member then goes
        // on to store follow.
        server.stop();
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        server = TestServer.start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        agree(agreement);
        assertEquals(StoreFollowActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The message of the dialog the activity shows, once it shows. */
    static String message(FragmentActivity activity) throws InterruptedException {
        // Looked up twice because the fragment can exist before its Dialog does.
        await(() -> find(activity.getSupportFragmentManager(), "DialogFragment") != null
                && find(activity.getSupportFragmentManager(), "DialogFragment").getDialog() != null);
        return shadowOf((AlertDialog) find(activity.getSupportFragmentManager(), "DialogFragment").getDialog()).getMessage().toString();
    }

    @Test
    public void aFailedRegistrationLetsTheNewMemberAgreeAgain() throws Exception {
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        // The consent list loads before the server stops, so only the registration on agree fails.
        // The message is read before restarting, and the button stays enabled with no screen
        // started.
        await((View) agreement.findViewById(R.id.consent_recycler));
        server.stop();
        agree(agreement);
        String message = message(agreement);
        server = TestServer.start();
        assertEquals(app.getString(R.string.api_error_message_failed), message);
        assertTrue(agreement.agreeButton.isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theTermsPageGetsAPickedFile() throws Exception {
        // Camera and storage permissions are granted so the chooser opens without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        // A one-slot array lets the lambda callback hand the picked URIs back out.
        final android.net.Uri[][] picked = new android.net.Uri[1][];
        // Single-file open mode for images; createIntent returns null, and an ACTION_CHOOSER is
        // still expected.
        shadowOf(agreement.webView).getWebChromeClient().onShowFileChooser(agreement.webView, uris -> picked[0] = uris,
                new android.webkit.WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(agreement).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The lookup defaults to true, so this passes only if the inner intent sets
        // EXTRA_ALLOW_MULTIPLE to false.
        assertFalse(chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        android.net.Uri file = android.net.Uri.parse("content://files/1");
        // The URI returned as the result's data should reach the callback as its first element.
        shadowOf(agreement).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
    }
}
