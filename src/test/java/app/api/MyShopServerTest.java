package app.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ApiStubServer;
import server.TestServer;
import server.Member;
import server.MyShopEndpoints;

/**
 * Starts the stub API server for the My shop and favourites tests, with two shops and a member
 * signed in on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public abstract class MyShopServerTest {

    protected static ApiStubServer server;
    protected Context context;
    protected MyShopEndpoints data;
    protected Member member;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Before
    public void setUpMember() {
        context = ApplicationProvider.getApplicationContext();
        member = new Member("2000000000001", "salt-1", "1234");
        server.members.put(member.barcodeNo, member);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", member.barcodeNo)
                .putString("app_auth_key", member.salt).commit();
        data = server.myShop;
        for (Map<?, ?> kept : List.of(data.shops, data.nearby, data.follows, data.favoriteArticles, data.favoriteEvents, data.views)) {
            kept.clear();
        }
        data.news.clear();
        data.addShop("S1", "Ginza", "http://127.0.0.1:18080/shop/S1");
        data.addShop("S2", "Umeda", "http://127.0.0.1:18080/shop/S2");
    }

    /** Runs the main looper until done holds (background calls answer on it). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The JSON, result code or failure message that one call gave its callback. */
    public static Object call(Consumer<ApiCallback> request) throws InterruptedException {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        request.accept(new ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(String message) { outcome.set(message); }
        });
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    /** Executes the request and checks that it succeeded. */
    public static void run(ApiRequest<?> request) throws InterruptedException {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        request.callback = new ApiRequest.ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(ApiRequest<?> failed) { outcome.set(failed); }
        };
        request.execute();
        await(() -> outcome.get() != null);
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof JSONObject);
    }
}
