/*
 * Runs the token registration service once for a member whose barcode and auth key sit in default
 * preferences, then checks that the stub server's member record received both a device token and
 * an advertising ID. It also checks that the token the service keeps in preferences under
 * "deviceTolen" is the same one the server got.
 */
package net.velnebex.passport.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ApiStubServer;
import server.TestServer;
import server.Member;

/**
 * FCM token registration: the device's token and advertising ID reach the member's account.
 */
@RunWith(RobolectricTestRunner.class)
public class MujiFcmRegistrationIntentServiceTest {

    ApiStubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void sendsTheTokenAndAdIdToTheAccount() throws Exception {
        server = TestServer.start();
        Member member = new Member("2000000000002", "salt2", "1234");
        server.members.put(member.barcodeNo, member);
        Context context = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("barcodeNo", member.barcodeNo).putString("app_auth_key", member.salt).commit();

        Robolectric.setupService(MujiFcmRegistrationIntentService.class).onHandleIntent(new Intent());

        // Registration finishes off the test thread, so this loop polls up to 1000 times, 25 ms
        // apart (about 25 seconds). Each round drains main-looper tasks, and the loop stops once
        // the advertising ID arrives.
        for (int i = 0; i < 1000 && member.adid.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(PreferenceManager.getDefaultSharedPreferences(context).getString("deviceTolen", ""), member.deviceToken);
        assertFalse(member.deviceToken.isEmpty() || member.adid.isEmpty());
    }
}
