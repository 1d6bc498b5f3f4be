/*
 * Base for the main-screen tab tests: it starts one stub server for each subclass and before every
 * test stores a signed-in member on the device and resets the server's my-shop data to shops S1
 * and S2 with S1 followed. Subclasses start the screen with open, pump background work with await,
 * read the shown tab fragment with shown and the next started activity with started.
 * withServerGone stands in for the server on its port so a test can see how the tabs behave when
 * every call fails, and restarts it afterwards.
 */
package net.velnebex.passport.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.test.core.app.ApplicationProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ApiStubServer;
import server.Member;
import server.MyShopEndpoints;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/**
 * The main screen of a member stored on the device (as after sign-up), against the stub server
 * with the member's shops Ginza (S1, followed) and Umeda (S2).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainTabTest {
    protected static ApiStubServer server;
    protected Context context;
    protected MyShopEndpoints data;
    /**
     * An instance field, so each test gets a fresh Member along with its own test-class instance.
     */
    protected Member member = new Member("2000000000009", "salt9", "1234");
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void storeMember() {
        context = ApplicationProvider.getApplicationContext();
        server.members.put(member.barcodeNo, member);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", member.barcodeNo)
                .putString("app_auth_key", member.salt).putBoolean("isAgree", true)
                .putString("mujiPassportTermOfUseVersion", "1").commit();
        data = server.myShop;
        // Every my-shop map is emptied so shops, follows, favorites and views left by an earlier
        // test do not show; news is cleared on its own line.
        for (Map<?, ?> kept : List.of(data.shops, data.nearby, data.follows, data.favoriteArticles, data.favoriteEvents, data.views)) {
            kept.clear();
        }
        data.news.clear();
        // Shop URLs point at port 18080 on loopback, the same port withServerGone takes over.
        data.addShop("S1", "Ginza", "http://127.0.0.1:18080/shop/S1");
        data.addShop("S2", "Umeda", "http://127.0.0.1:18080/shop/S2");
        data.follows(member.barcodeNo).add("S1");
    }

    /** Starts the main screen with the intent's extras (a target "5" opens the My shop tab). */
    protected MainActivity open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main = controller.get();
    }

    /** The tab's screen that the nav host shows. */
    protected Fragment shown() {
        // The tab screens live in the nav host's child manager, not the activity's, so the lookup
        // goes through NavHostFragment.
        return ((NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))
                .getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** Runs the main looper (its clock too) until done holds: background calls answer on it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Like MainActivityTest.idleUntil but with 50 ms of looper time per round, and it fails
        // the test when the condition never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the body does runs with the server gone: its port is held, and every call to it fails. */
    protected static void withServerGone(ThrowingRunnable body) throws Throwable {
        server.stop();
        // Binding 18080 right after stop keeps the port taken; accepting and closing each
        // connection makes calls connect and then fail. The thread ends when close() makes accept
        // throw.
        final ServerSocket gone = new ServerSocket(18080, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) gone.accept().close();
            } catch (IOException e) {
                // closed
            }
        }).start();
        try {
            body.run();
        } finally {
            gone.close();
            server = TestServer.start();
        }
    }

    /** The activity the app started next. */
    protected Intent started() {
        // Returns null if nothing was started, and removes the intent it returns, so each call
        // gives the next one.
        return shadowOf(main).getNextStartedActivity();
    }
}
