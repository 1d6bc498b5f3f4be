/*
 * Tests the phone registration prompt that is opened in a modal screen with target "4" for a
 * stub-server member. register() taps the registration button, takes the web page it starts for a
 * result and hands back a cancelled result. It then waits until the loading view is hidden, so the
 * prompt's check after the return has finished. The tests then change the member on the stub
 * server between visits, either giving them a phone number or removing every member, to steer what
 * that check finds.
 */
package app.coupon.view;

import static net.velnebex.passport.android.StartFlowTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.StartFlowTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.ApiStubServer;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/** The phone registration prompt after the first store choice, without a location fix. */
@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest {
    static ApiStubServer server;
    ModalActivity prompt;

    @BeforeClass
    public static void startServer() throws Exception {
        // One stub server serves every test in the class; it is started once here and stopped
        // after the last test.
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void open() {
        // The member is set up on the stub server before the modal is built, because the prompt
        // starts its own requests during setup.
        StartFlowTest.member(server);
        prompt = Robolectric.buildActivity(ModalActivity.class, new Intent()
                .putExtra("fragmentClass", TopFragment.class).putExtra("target", "4")).setup().get();
    }

    /** Registers on the web page and comes back from it; returns the page's intent. */
    Intent register() throws Exception {
        prompt.findViewById(R.id.button_registration).performClick();
        ShadowActivity.IntentForResult page = shadowOf(prompt).getNextStartedActivityForResult();
        // The result code is cancelled and no data is passed, so the prompt must act on the return
        // itself and not on anything the page sends back.
        shadowOf(prompt).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        View loading = prompt.findViewById(R.id.loading);
        StartFlowTest.await(() -> loading.getVisibility() != View.VISIBLE);
        return page.intent;
    }

    @Test
    public void aRegisteredPhoneLeadsToMain() throws Exception {
        // The registration page's address carries the member's barcode as appvi, and the member
        // still has no phone number, so the prompt must stay open.
        assertEquals("http://127.0.0.1:18080/tw/en/member/phone/?appvi=2000000000009", register().getStringExtra("web_view_url"));
        assertFalse(prompt.isFinishing());
        // Giving the stub member a phone number makes the next return count as registered.
        server.members.get("2000000000009").tel = "0912345678";
        register();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The target given to the prompt is passed on to the main screen unchanged, together with
        // the my-shop tab's index as the first bottom tab.
        assertEquals("4", main.getStringExtra("target"));
        assertEquals(MainActivity.Tab.MY_SHOP.getIndex(), main.getIntExtra("FIRST_BOTTOM_NAVIGATION", -1));
    }

    @Test
    public void anAccountErrorAfterTheRegistrationStillGoesOn() throws Exception {
        // With no members, the lookup after the return fails and the prompt shows an error dialog;
        // confirming that dialog must still start the main screen.
        server.members.clear();
        register();
        StartFlowTest.press(prompt, "DialogFragment", DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
