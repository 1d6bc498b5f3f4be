package net.velnebex.passport.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import app.api.AccountApi;
import app.settings.SettingsTestKit;

import framework.app.base.core.api.auth.AuthService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ApiStubServer;
import server.Member;

/**
 * The deletion chain against the stub server: unlinks, deletes the phone membership and the app
 * account, wipes the local data; a failing step returns its code and name.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDeleteActivityTest {

    static ApiStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SettingsTestKit.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    AccountDeleteActivity runChain() throws Exception {
        AccountDeleteActivity activity = Robolectric.buildActivity(AccountDeleteActivity.class).setup().get();
        SettingsTestKit.waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void deletedMemberIsGoneAndCannotLogInAgain() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Member member = SettingsTestKit.signIn(server, context);
        member.tel = "0912345678";
        member.googleId = "google-1";
        AtomicReference<Object> outcome = new AtomicReference<>();
        new AccountApi(context).load(SettingsTestKit.into(outcome), false);
        SettingsTestKit.await(outcome);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("defaultUserIconPath", "icon.png").commit();

        AccountDeleteActivity activity = runChain();

        assertEquals(0, shadowOf(activity).getResultCode());
        assertTrue(member.deleted);
        assertEquals("", member.tel);
        assertEquals("", member.googleId);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("barcodeNo", ""));
        assertEquals("icon.png", PreferenceManager.getDefaultSharedPreferences(context).getString("defaultUserIconPath", ""));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", member.barcodeNo)
                .putString("barcodePin", member.pin).commit();
        outcome.set(null);
        new AuthService(context).authenticate(SettingsTestKit.into(outcome));
        assertEquals(201, SettingsTestKit.await(outcome));
    }

    @Test
    public void aRefusedFirstCheckReturnsItsCodeAndStep() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Member member = SettingsTestKit.signIn(server, context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_auth_key", "wrong").commit();

        AccountDeleteActivity activity = runChain();

        assertEquals(201, shadowOf(activity).getResultCode());
        assertEquals("deleteMemberCheck1", shadowOf(activity).getResultIntent().getStringExtra("apiError"));
        assertTrue(!member.deleted);
    }
}
