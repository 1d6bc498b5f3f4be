/*
 * Robolectric test of the store-follow screen for a new member who grants location but answers no
 * in the notification dialog. The location comes from the stubs.location system property, set to a
 * point where no shop is near and cleared after the class. The test checks what the server
 * recorded for the answer, and that recreation reloads the empty list without asking again. It
 * also checks what the start button launches, and in which order.
 */
package app.shop.follow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import app.coupon.view.TopFragment;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.StartFlowTest;
import net.velnebex.passport.android.StoreFollowActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ApiStubServer;
import server.Member;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/** The first store choice when the new member refuses notifications and no shop is near. */
@RunWith(RobolectricTestRunner.class)
public class ShopFollowFragmentTest {
    static ApiStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // System properties are JVM-wide, so this one is cleared to keep it out of later test
        // classes.
        System.clearProperty("stubs.location");
    }

    @Test
    public void refusedNotificationsAreSentAndStartGoesOnWithNoShop() throws Exception {
        // Seeds the member whose barcode is fetched on the next line.
        StartFlowTest.member(server);
        Member member = server.members.get("2000000000009");
        Application app = ApplicationProvider.getApplicationContext();
        // Granting fine location up front means the screen can look for nearby shops without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        System.setProperty("stubs.location", "0,0");
        ActivityController<StoreFollowActivity> controller = Robolectric.buildActivity(StoreFollowActivity.class, new Intent().putExtra("target", "4")).setup();
        FragmentActivity follow = controller.get();
        // Presses the negative button of the dialog tagged "DialogFragment", which is the refusal
        // of notifications.
        StartFlowTest.press(follow, "DialogFragment", DialogInterface.BUTTON_NEGATIVE);
        View none = follow.findViewById(R.id.shop_follow_nearby_store_no_item_message);
        StartFlowTest.await(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, none.getVisibility());
        // Both push flags as the server recorded them after the refusal, joined as
        // remind/campaign.
        assertEquals("1/1", member.remindPush + "/" + member.campaignPush);

        // Turned after the answer, the screen loads its shops again without asking.
        follow = controller.recreate().get();
        View again = follow.findViewById(R.id.shop_follow_nearby_store_no_item_message);
        StartFlowTest.await(() -> again.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, again.getVisibility());

        follow.findViewById(R.id.start_up_app_button).performClick();
        // The start button first starts a service whose store_codes list is empty, since no shop
        // was followed, and then opens ModalActivity.
        assertEquals("[]", String.valueOf(shadowOf(app).getNextStartedService().getStringArrayListExtra("store_codes")));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ModalActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(TopFragment.class, prompt.getSerializableExtra("fragmentClass"));
        // The opened screen gets the same target "4" the store-follow screen was started with.
        assertEquals("4", prompt.getStringExtra("target"));
    }
}
