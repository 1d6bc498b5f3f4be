/*
 * Tests my page as opened from the drawer's user area. The member and icon are set on the shared
 * stub server before the main screen starts. The first test follows a nickname edit from my page
 * through the profile screen's save and its dialog, and back to my page. Its favourites button
 * then closes the modal with a click result, which the test hands to the main activity; that
 * selects the favourites tab and shows the new nickname after a resume. The second test uses a
 * member with a phone: history and account settings open web pages, and returning from the account
 * page reloads the member while the progress view shows.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.api.AccountApi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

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
 * My page from the side menu's user area: the member's nickname and icon, the profile (a saved one
 * shows on my page and in the menu) or the account page behind its settings button, the history
 * pages, and favourites on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPageFragmentTest {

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

    @Test
    public void showsTheMemberASavedProfileAndFavouritesOnTheMainScreen() throws Exception {
        Member member = SettingsTestKit.signIn(server, context);
        member.nickName = "Hana";
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        // A 5 by 5 JPEG kept on the server as the icon; the width of 5 read back below proves the
        // shown bitmap is this image.
        ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "jpg", icon);
        server.settings.icons.put(member.barcodeNo, icon.toByteArray());
        // Started after the server state is set, so its loads see the nickname and the icon.
        ActivityController<MainActivity> main = SettingsTestKit.main();
        ModalActivity modal = SettingsTestKit.fromDrawer(main.get(), R.id.user_information_area);
        MyPageFragment screen = (MyPageFragment) SettingsTestKit.top(modal);
        SettingsTestKit.waitFor(() -> "Hana".equals(screen.userNameText.getText().toString()));
        // The icon comes after the name; the spinner going away marks the end of its load.
        SettingsTestKit.waitFor(() -> screen.userImageLoading.getVisibility() == View.GONE);
        assertEquals(5, ((BitmapDrawable) screen.userImageView.getDrawable()).getBitmap().getWidth());

        screen.userSettingButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProfileSettingsFragment profile = (ProfileSettingsFragment) SettingsTestKit.top(modal);
        profile.nicknameEdit.setText("Sora");
        profile.saveButton.performClick();
        // The save is done once the kept account carries the new nickname; the null check covers
        // the moment while it is being written.
        SettingsTestKit.waitFor(() -> new AccountApi(context).getCachedMember() != null
                && "Sora".equals(new AccountApi(context).getCachedMember().nickName));
        // Runs tasks due in the next 100 ms, so the save's dialog is showing before its positive
        // button is pressed; my page is on top again afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sora", ((MyPageFragment) SettingsTestKit.top(modal)).userNameText.getText().toString());

        ((MyPageFragment) SettingsTestKit.top(modal)).favoriteButton.performClick();
        assertTrue(modal.isFinishing());
        // The favourites button finishes the modal with CLICK; the main activity learns of it only
        // when the result is handed over below.
        assertEquals(MainActivity.ClickResult.CLICK.getResult(), shadowOf(modal).getResultCode());
        shadowOf(main.get()).receiveResult(modal.getIntent(), shadowOf(modal).getResultCode(), shadowOf(modal).getResultIntent());
        // Runs the posted tasks due in the next 200 ms, so the tab switch has happened by the time
        // selectedTab is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.Tab.FAVORITE, MainActivity.selectedTab);
        // The header is read only after a resume, and the test waits on it, because its text is
        // not immediately current.
        main.pause().resume();
        TextView header = main.get().findViewById(R.id.user_name_text_view);
        SettingsTestKit.waitFor(() -> "Sora".equals(header.getText().toString()));
        assertEquals("Sora", header.getText().toString());
    }

    @Test
    public void aMemberWithAPhoneChangesTheAccountOnItsPageAndSeesItReloaded() throws Exception {
        Member member = SettingsTestKit.signIn(server, context);
        // With a phone stored, the account button opens a web page for a result instead of the
        // profile screen the first test reached.
        member.tel = "0912345678";
        member.nickName = "Hana";
        ModalActivity modal = SettingsTestKit.fromDrawer(SettingsTestKit.main().get(), R.id.user_information_area);
        MyPageFragment screen = (MyPageFragment) SettingsTestKit.top(modal);
        SettingsTestKit.waitFor(() -> "Hana".equals(screen.userNameText.getText().toString()));

        screen.purchaseHistoryButton.performClick();
        assertTrue(shadowOf(modal).getNextStartedActivity().getStringExtra("web_view_url")
                .contains(context.getString(R.string.web_url_purchase_history)));

        screen.userSettingButton.performClick();
        Intent page = shadowOf(modal).getNextStartedActivityForResult().intent;
        assertTrue(page.getStringExtra("web_view_url").contains(context.getString(R.string.web_url_account_change)));
        // Changed on the server while the page is open, so the name shown after the return proves
        // the member was reloaded.
        member.nickName = "Sora";
        // Returning from the page with result code 0 starts the reload; the progress view stays
        // visible until the new name is shown.
        shadowOf(modal).receiveResult(page, 0, null);
        assertEquals(View.VISIBLE, modal.findViewById(R.id.mainProgressView).getVisibility());
        SettingsTestKit.waitFor(() -> "Sora".equals(screen.userNameText.getText().toString()));
        assertEquals("Sora", screen.userNameText.getText().toString());
        assertEquals(View.GONE, modal.findViewById(R.id.mainProgressView).getVisibility());

        // Left before the reload returns.
        screen.userSettingButton.performClick();
        // The reload's answer is held until the screen is popped, so it comes back to a screen no
        // longer shown; loginRedirectPending must still end up false.
        synchronized (server) { // the server answers once this block ends
            shadowOf(modal).receiveResult(shadowOf(modal).getNextStartedActivityForResult().intent, 0, null);
            screen.getParentFragmentManager().popBackStackImmediate(); // the screen is left
        }
        SettingsTestKit.waitFor(() -> !screen.loginRedirectPending);
        assertTrue(!screen.loginRedirectPending);
    }
}
