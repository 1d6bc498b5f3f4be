/*
 * Startup screen that clears the stored last automatic-login time and then shows SplashFragment in
 * base_fragment.
 */
package net.velnebex.passport.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.client.android.core.ContentActivity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.fragment.splash.SplashFragment;

import tw.com.mujipassport.android.app.R;

public class SplashActivity extends ContentActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 最終自動ログイン実施日時の削除
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).edit();
        // Putting null removes the entry, and commit() writes that removal before the fragment
        // transaction begins.
        e.putString("last_date_auto_login", null);
        e.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace runs with no savedInstanceState check, so each creation, recreation included,
        // installs a new SplashFragment in base_fragment.
        transaction.replace(R.id.base_fragment, new SplashFragment(), null);
        transaction.commit();
    }

}
