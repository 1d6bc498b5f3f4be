package net.velnebex.passport.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import b.y.w;

import java.util.Locale;

/**
 * Restarts the app in the language saved in the settings ("applicationLangSetting"): applies it
 * to the app's resources, then starts the launcher screen in a new task in place of the old one.
 */
public class RestartActivity extends Activity {

    public static Intent newIntent(Context context) {
        return new Intent(context, RestartActivity.class);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale locale = w.Q(this);
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launcher);
        finish();
    }
}
