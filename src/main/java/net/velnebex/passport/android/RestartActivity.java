/*
 * A screen with no view of its own. onCreate applies the saved language, starts the app's launcher
 * intent as a fresh task and finishes itself at once, so callers only need the intent from
 * newIntent.
 */
package net.velnebex.passport.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.velnebex.passport.android.common.MujiApplication;

/**
 * Restarts the app in the language saved in the settings ("applicationLangSetting"): applies it
 * to the app's resources, then starts the launcher screen in a new task in place of the old one.
 */
public class RestartActivity extends Activity {

    public static Intent newIntent(Context context) {
        return new Intent(context, RestartActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is applied before the launcher starts, so the first screen of the new task
        // reads its strings from resources already set to the chosen locale.
        MujiApplication.applyLanguage(this);
        Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Combined with NEW_TASK, CLEAR_TASK removes every activity of the old task, so no screen
        // built in the former language stays on the back stack.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launcher);
        finish();
    }
}
