/*
 * Checks that IntroFollowStoreService, started with a store_codes list, follows each listed shop
 * for the member whose barcode and auth key are stored on the device. The stub server holds three
 * shops but only 0101 and 0103 are sent. The test polls until two follows exist, then compares the
 * exact set, so 0102 must stay unfollowed.
 */
package net.velnebex.passport.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ApiStubServer;
import server.TestServer;
import server.Member;

/**
 * The first store choice's follow: the service follows each chosen shop for the member.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroFollowStoreServiceTest {

    /**
     * Per instance and started inside the test, so stop() after the test stops only the server
     * this test created.
     */
    ApiStubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void followsTheChosenShops() throws Exception {
        server = TestServer.start();
        Member member = new Member("2000000000001", "salt1", "1234");
        server.members.put(member.barcodeNo, member);
        server.shops.addShop("0101", "Shop A", "tw", 25.04, 121.51, "Taipei");
        server.shops.addShop("0102", "Shop B", "tw", 25.05, 121.52, "Taipei");
        server.shops.addShop("0103", "Shop C", "tw", 25.06, 121.53, "Taipei");
        Context context = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("barcodeNo", member.barcodeNo).putString("app_auth_key", member.salt).commit();

        Intent intent = new Intent(context, IntroFollowStoreService.class)
                .putExtra("store_codes", new ArrayList<>(Arrays.asList("0101", "0103")));
        // create() then startCommand with start id 1 runs the service once, as a single start
        // would.
        Robolectric.buildService(IntroFollowStoreService.class, intent).create().startCommand(0, 1);

        // Polls up to 1000 times, a 25 ms sleep plus a main-looper idle each, until two follows
        // reach the server.
        for (int i = 0; i < 1000 && server.myShop.follows(member.barcodeNo).size() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(new HashSet<>(Arrays.asList("0101", "0103")), server.myShop.follows(member.barcodeNo));
    }
}
