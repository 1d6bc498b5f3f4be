/*
 * Checks switching the language through the whole start flow. start() runs the splash activity
 * from a launcher intent, builds the main activity from the intent the splash started, and selects
 * the card tab. choose() goes from the drawer to the language list, picks an entry, and follows
 * the restart activity back into start(). words() reads two labels whose text shows which language
 * the app is running in. closeMain tears the main activity down and restores the static tab and
 * the default locale, since both outlive a single test.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.url.UrlBuilder;

import java.util.Locale;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.RestartActivity;
import net.velnebex.passport.android.SplashActivity;
import net.velnebex.passport.android.StartFlowTest;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.fragment.membershipcard.MembershipCardFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.ApiStubServer;
import tw.com.mujipassport.android.app.R;

/**
 * The language from the main screen's drawer (App settings > Language) on an English (US) device:
 * the device's entry is checked, 繁體中文 restarts the app in Chinese, a new start keeps it, and
 * English brings English back.
 */
@RunWith(RobolectricTestRunner.class)
public class LangSettingsFragmentTest {

    /** The app as a new process finds it after 繁體中文 was chosen. */
    public static class ChineseSaved extends MujiApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate, so the application's own start already finds Chinese
            // saved.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("applicationLangSetting", "zh").commit();
            super.onCreate();
        }
    }

    static ApiStubServer server;
    /**
     * The default locale is process-wide and the language switch may change it; it is captured
     * here and restored after each test.
     */
    final Locale before = Locale.getDefault();
    Context context = ApplicationProvider.getApplicationContext();
    ActivityController<MainActivity> main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SettingsTestKit.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void member() {
        // Sets up the member on the server before each test, so the start flow can reach the main
        // screen.
        StartFlowTest.member(server);
    }

    @After
    public void closeMain() {
        // The main activity is torn down and the static selectedTab cleared, so the next test
        // starts with no tab chosen.
        main.pause().stop().destroy();
        MainActivity.selectedTab = null;
        Locale.setDefault(before);
    }

    /** Starts the app from the launcher intent and opens the main screen's card tab. */
    MainActivity start(Intent launcher) throws Exception {
        // The launcher intent must point at the splash activity; the test follows the app's real
        // entry point.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Built from the intent the splash started rather than from a bare intent, so it gets
        // whatever the splash passed on.
        main = Robolectric.buildActivity(MainActivity.class, StartFlowTest.nextStarted()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The card tab is selected and awaited because words() reads a label inside that tab.
        main.get().bottomNavigation.setSelectedItemId(R.id.navigation_membership_card_fragment);
        StartFlowTest.await(() -> card() instanceof MembershipCardFragment);
        return main.get();
    }

    Fragment card() {
        // The nav host's primary navigation fragment is the tab fragment currently shown.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The card tab's coupon button and the drawer's App settings entry. */
    String words() {
        return ((TextView) card().getView().findViewById(R.id.membership_card_coupon_button)).getText() + " / "
                + ((TextView) main.get().findViewById(R.id.app_settings_button)).getText();
    }

    /**
     * Drawer > App settings > Language: checks which entry is checked, picks the other one (which
     * marks the language change for the next Pinpoint update) and follows RestartActivity to the
     * launcher start.
     */
    MainActivity choose(int checked, int chosen, String languageRow) throws Exception {
        ModalActivity modal = SettingsTestKit.fromDrawer(main.get(), R.id.app_settings_button);
        ViewGroup languageArea = SettingsTestKit.top(modal).getView().findViewById(R.id.lang_area);
        // The row's first child holds its label, whose text shows the language in use before the
        // change.
        assertEquals(languageRow, ((TextView) languageArea.getChildAt(0)).getText());
        languageArea.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup group = SettingsTestKit.top(modal).getView().findViewById(R.id.lang_setting_radio_group);
        // Indexes as the two tests use them: 2 is English and 0 is Chinese.
        assertTrue(((RadioButton) group.getChildAt(checked)).isChecked());

        group.getChildAt(chosen).performClick();

        // The flag is already set when the entry is clicked, before any restart happens.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LangSettingFlg", false));
        // The old main activity is destroyed before start() builds a new one into the same field,
        // so it is not left running.
        main.pause().stop().destroy();
        // The modal starts RestartActivity, and that activity starts the launcher intent handed to
        // start(), which checks that it targets the splash.
        Intent restart = shadowOf(modal).getNextStartedActivity();
        RestartActivity restarting = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        return start(shadowOf(restarting).getNextStartedActivity());
    }

    @Test
    public void chineseFromTheDrawerRestartsTheAppInChinese() throws Exception {
        start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertEquals("Coupons / App settings", words());

        choose(2, 0, "Language");

        assertEquals("zh", PreferenceManager.getDefaultSharedPreferences(context).getString("applicationLangSetting", ""));
        assertEquals("優惠券 / 應用程式設定", words());
        // Chinese also changes the links that are built: the tracked URL gains the language
        // segment ahead of the path.
        assertEquals("http://127.0.0.1/tw/zh/terms/", UrlBuilder.buildTrackedUrl("http://127.0.0.1", "/terms/", true));
    }

    @Test
    @Config(application = ChineseSaved.class)
    public void aNewStartKeepsChineseAndEnglishBringsEnglishBack() throws Exception {
        start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertEquals("優惠券 / 應用程式設定", words());

        // Here entry 0, Chinese, is checked and entry 2, English, is chosen, while the row's label
        // reads in Chinese.
        choose(0, 2, "語言");

        assertEquals("Coupons / App settings", words());
    }
}
