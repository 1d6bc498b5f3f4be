package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import framework.app.base.core.api.auth.AuthService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;


import net.velnebex.passport.android.model.GeneralList;
import net.velnebex.passport.android.model.salt.AppAuthInfo;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ApiStubServer;
import server.TestServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/**
 * Drives the request layer against the stub API server on the port the URL resources name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountApiTest {

    static ApiStubServer server;
    Context context;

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
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
    }

    /** Waits for the background call, running the main looper, and returns what reached the callback. */
    static Object await(AtomicReference<Object> outcome) throws InterruptedException {
        for (int i = 0; i < 1000 && outcome.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.get();
    }

    static ApiCallback into(final AtomicReference<Object> outcome) {
        return new ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(String message) { outcome.set("failure: " + message); }
        };
    }

    /** Registers as AgreementActivity does and stores what its barcodeListener stores. */
    Member register() throws Exception {
        AccountApi api = new AccountApi(context);
        RequestParams params = new ApiParamsBuilder(context).build();
        params.values.put("deviceToken", "token-1");
        AtomicReference<Object> outcome = new AtomicReference<>();
        new AccountRegistrationRequest(api, params, api.apiUrl(R.string.api_regist_account_app), into(outcome)).execute();
        JSONObject reply = (JSONObject) await(outcome);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", reply.getString("barcodeNo"))
                .putString("app_auth_key", reply.getString("app_auth_salt")).commit();
        Member member = server.members.get(reply.getString("barcodeNo"));
        assertEquals("token-1", member.deviceToken);
        assertEquals(member.salt, reply.getString("app_auth_salt"));
        return member;
    }

    @Test
    public void registrationThenLoginFetchesAndKeepsTheAccount() throws Exception {
        Member member = register();
        member.nickName = "Hana";
        AtomicReference<Object> outcome = new AtomicReference<>();

        new AccountApi(context).load(into(outcome), false);

        assertEquals("Hana", ((JSONObject) await(outcome)).getString("nickName"));
        assertEquals("01", new AccountApi(context).getCachedMember().stageCode);
    }

    @Test
    public void pinAuthenticationGivesTheSaltOnlyForTheRightPin() throws Exception {
        Member member = register();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("app_auth_key")
                .putString("barcodePin", member.pin.equals("0000") ? "1111" : "0000").commit();
        AtomicReference<Object> outcome = new AtomicReference<>();
        new AuthService(context).authenticate(into(outcome));
        assertEquals(201, await(outcome));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodePin", member.pin).commit();
        outcome.set(null);
        new AuthService(context).authenticate(into(outcome));
        assertEquals(member.salt, new AppAuthInfo((JSONObject) await(outcome)).authKey);
    }

    @Test
    public void legacyResultKeyHttpStatusAndBrokenCallsReachTheirCallbacks() throws Exception {
        HttpServer legacy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        legacy.createContext("/", exchange -> {
            byte[] body = "{\"result\":205}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        legacy.start();
        String legacyUrl = "http://127.0.0.1:" + legacy.getAddress().getPort() + "/api/x";
        AtomicReference<Object> outcome = new AtomicReference<>();
        try {
            new HttpClient(context).request(legacyUrl, into(outcome), new RequestParams(), false);
            assertEquals(205, await(outcome));
        } finally {
            legacy.stop(0);
        }

        outcome.set(null);
        new HttpClient(context).request("http://127.0.0.1:18080/tw/en/api/no_such_call", into(outcome), new RequestParams(), false);
        assertEquals(404, await(outcome));

        outcome.set(null);
        new HttpClient(context).request(legacyUrl, into(outcome), new RequestParams(), false);
        assertTrue(String.valueOf(await(outcome)).startsWith("failure"));
    }

    @Test
    public void maintenanceListReachesOnSuccessAndNewTermsForceAgreement() throws Exception {
        server.maintenanceMessage = "Down until noon";
        server.agreementVersion = "2";
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mujiPassportTermOfUseVersion", "1").commit();
        final AtomicReference<Object> outcome = new AtomicReference<>();
        GeneralListLoader loader = new GeneralListLoader(context);
        loader.callback = new ApiRequest.ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(ApiRequest<?> request) { outcome.set(request); }
        };
        try {
            loader.execute();
            assertEquals(40001, ((JSONObject) await(outcome)).getInt("resultCode"));
        } finally {
            server.maintenanceMessage = null;
        }
        GeneralList kept = new GeneralListLoader(context).getGeneralList();
        assertEquals("Down until noon", kept.findItem("maintenance").message);
        assertTrue(loader.needsForcedAgreement());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mujiPassportTermOfUseVersion", "2").commit();
        assertFalse(loader.needsForcedAgreement());
        assertTrue(loader.isUpdateRequired("2.9".split("\\."), "2.10.0".split("\\.")));
        assertFalse(loader.isUpdateRequired("2.10".split("\\."), "2.9.5".split("\\.")));
    }
}
