package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.velnebex.passport.android.model.Shop;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ApiStubServer;
import server.TestServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/**
 * Shop search and check-in against the stub API server, as a signed-in member near Taipei Main Station.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShopRequestsTest {

    static final double LAT = 25.0478, LNG = 121.5170;
    static ApiStubServer server;
    Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
        // 0.001 degree of latitude is about 111 m.
        server.shops.addShop("T2", "Far", "tw", LAT + 0.018, LNG, "", "01", "Taipei");
        server.shops.addShop("T1", "Station", "tw", LAT + 0.001, LNG, "", "01", "Taipei");
        server.shops.addShop("J1", "Border", "jp", LAT, LNG + 0.003, "", "JPN", "Japan");
        server.shops.addShop("T3", "Taichung", "tw", 24.1477, 120.6736, "", "05", "Taichung");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Before
    public void signIn() {
        context = ApplicationProvider.getApplicationContext();
        Member member = new Member("2999" + System.nanoTime(), "salt", "0000");
        server.members.put(member.barcodeNo, member);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", member.barcodeNo)
                .putString("app_auth_key", member.salt).commit();
    }

    static <T> T await(AtomicReference<T> outcome) throws InterruptedException {
        for (int i = 0; i < 1000 && outcome.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ApiRequest.ApiCallback into(final AtomicReference<Object> outcome) {
        return new ApiRequest.ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(ApiRequest<?> request) { outcome.set(request); }
        };
    }

    List<String> search(String distType) throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        NearbyShopRequest request = new NearbyShopRequest(context);
        request.setSearchCondition(LAT, LNG, distType, "0", 0);
        request.callback = into(outcome);
        request.execute();
        assertTrue(await(outcome) instanceof JSONObject);
        List<String> codes = new ArrayList<>();
        for (Shop shop : request.getShops()) codes.add(shop.shopCode);
        return codes;
    }

    @Test
    public void nearbySearchKeepsTheShopsWithinItsRadiusNearestFirst() throws Exception {
        assertEquals(List.of("T1", "J1", "T2"), search("nearbystore"));
        assertEquals(List.of("T1"), search("checkin"));
    }

    Object checkIn(CheckInLoader loader, String shopCode) throws Exception {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        RequestParams params = ApiParamsBuilder.create(context);
        params.values.put("shop_cd", shopCode);
        params.values.put("stamp_id", "1");
        loader.request(new HttpClient(context).apiUrl(R.string.api_check_in), new CheckInCallback(loader, new ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(String message) { outcome.set(message); }
        }, shopCode), params, false);
        return await(outcome);
    }

    @Test
    public void aShopIsCheckedInOnceADayAndTheStampBookShowsIt() throws Exception {
        CheckInLoader loader = new CheckInLoader(context);
        assertEquals(10, ((JSONObject) checkIn(loader, "T1")).getInt("mile"));
        long at = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("checkinShops", "")).getLong("T1");
        assertTrue(System.currentTimeMillis() - at < 60000);
        assertEquals(301, checkIn(loader, "T1"));

        AtomicReference<Object> outcome = new AtomicReference<>();
        loader.callback = into(outcome);
        loader.execute();
        assertEquals(1, ((JSONObject) await(outcome)).getInt("count"));
        assertEquals("Station", loader.getItems().get(0).shopName);

        outcome.set(null);
        CheckInShopRequest visited = new CheckInShopRequest(Robolectric.buildActivity(Activity.class).get());
        visited.callback = into(outcome);
        visited.execute();
        await(outcome);
        assertEquals("T1", visited.getShops().get(0).shopCode);
    }
}
