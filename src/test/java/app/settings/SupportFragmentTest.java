/*
 * Robolectric tests of the support screen against the stub server. One test reaches the screen
 * from MainActivity's side menu and follows each of its links through the intents it starts. The
 * other opens it directly in ModalActivity and puts it through recreation and teardown. The server
 * starts once per class, and each test signs in a new member first.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.test.core.app.ApplicationProvider;

import app.coupon.view.LicenseFragment;

import net.velnebex.passport.android.ModalActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ApiStubServer;
import tw.com.mujipassport.android.app.R;

/**
 * Support from the side menu: the agreement list loads while touches are blocked, the terms and
 * privacy buttons open their pages with the script that scrolls to the listed anchor; help opens
 * its page, version information the licences.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    /**
     * Static because JUnit's class-level hooks that start and stop it must be static.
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

    @Test
    public void agreementLinksHelpAndLicences() throws Exception {
        SettingsTestKit.signIn(server, context);
        ModalActivity modal = SettingsTestKit.fromDrawer(SettingsTestKit.main().get(), R.id.support_button);
        SupportFragment screen = (SupportFragment) SettingsTestKit.top(modal);
        // The progress view going GONE marks the agreement list as loaded; only after that is the
        // touch block checked.
        SettingsTestKit.waitFor(() -> screen.loadingProgress.getVisibility() == View.GONE);
        // Zero after masking means FLAG_NOT_TOUCHABLE was cleared once loading ended.
        assertEquals(0, modal.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        screen.termsButton.performClick();
        // Robolectric records each start instead of launching it, so each click's intent is read
        // off the activity's queue in order.
        Intent terms = shadowOf(modal).getNextStartedActivity();
        assertTrue(terms.getStringExtra("web_view_url").contains(context.getString(R.string.web_url_terms_and_conditions)));
        // link_key is the agreement script resource formatted with the anchor name, "terms" here
        // and "privacy" below.
        assertEquals(context.getString(R.string.agreement_webview_javascript, "terms"), terms.getStringExtra("link_key"));
        screen.privacyButton.performClick();
        assertEquals(context.getString(R.string.agreement_webview_javascript, "privacy"),
                shadowOf(modal).getNextStartedActivity().getStringExtra("link_key"));

        screen.getView().findViewById(R.id.support_question_help).performClick();
        // The help URL must begin with the consumer service domain joined directly to the help
        // path, with nothing between them.
        assertTrue(shadowOf(modal).getNextStartedActivity().getStringExtra("web_view_url")
                .startsWith(context.getString(R.string.url_consumer_service_domain) + context.getString(R.string.web_url_support_help)));

        screen.getView().findViewById(R.id.support_version_information).performClick();
        // Idling runs the fragment transaction, after which the licences screen is on top in the
        // same ModalActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsTestKit.top(modal) instanceof LicenseFragment);
    }

    @Test
    public void aScreenRestoredUnderAnotherClosesWithoutItsView() throws Exception {
        SettingsTestKit.signIn(server, context);
        // Built directly rather than through the side menu, and the controller is kept so the
        // activity can be recreated.
        ActivityController<ModalActivity> modal = Robolectric.buildActivity(ModalActivity.class,
                new Intent().putExtra("fragmentClass", SupportFragment.class)).setup();
        SupportFragment screen = (SupportFragment) SettingsTestKit.top(modal.get());
        SettingsTestKit.waitFor(() -> screen.loadingProgress.getVisibility() == View.GONE);
        // Pushing the licences puts the support screen under another screen before recreation.
        screen.getView().findViewById(R.id.support_version_information).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate restores both screens from saved state, and the lifecycle is then run down to
        // destroy. The test passes when none of this throws and the activity ends destroyed.
        modal.recreate().pause().stop().destroy();
        assertTrue(modal.get().isDestroyed());
    }
}
