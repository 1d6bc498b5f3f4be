package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.test.core.app.ApplicationProvider;

import java.util.Locale;

import net.velnebex.passport.android.RestartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.mujipassport.android.app.R;

/**
 * The saved language is checked; choosing another saves it and restarts the app in it.
 */
@RunWith(RobolectricTestRunner.class)
public class LangSettingsFragmentTest {

    final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void choosingALanguageSavesItAndRestartsTheAppInIt() {
        Context context = ApplicationProvider.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("applicationLangSetting", "en").commit();
        Activity activity = SettingsTestKit.open(LangSettingsFragment.class).getActivity();
        RadioGroup group = activity.findViewById(R.id.lang_setting_radio_group);
        RadioButton chinese = (RadioButton) group.getChildAt(0);
        assertTrue(((RadioButton) group.getChildAt(2)).isChecked());

        chinese.performClick();

        assertEquals("zh", prefs.getString("applicationLangSetting", ""));
        assertTrue(prefs.getBoolean("LangSettingFlg", false));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        RestartActivity restarting = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        Intent launcher = shadowOf(restarting).getNextStartedActivity();
        assertEquals("net.velnebex.passport.android.SplashActivity", launcher.getComponent().getClassName());
        assertEquals(Locale.TAIWAN, context.getResources().getConfiguration().getLocales().get(0));
    }
}
