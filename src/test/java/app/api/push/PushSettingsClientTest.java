package app.api.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.loyalty.model.push.PushSettings;
import app.settings.SettingsTestKit;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ApiStubServer;
import server.Member;

/**
 * The push switches go to the server as "1" (off) and "0" (on), come back from it, and are kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushSettingsClientTest {

    static ApiStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SettingsTestKit.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void registeredSwitchesAreFetchedBackAndKept() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Member member = SettingsTestKit.signIn(server, context);
        HttpClient client = new HttpClient(context);
        PushSettings settings = new PushSettings();
        settings.remindPush = "1";
        settings.campaignPush = "0";
        AtomicReference<Object> outcome = new AtomicReference<>();

        client.registerPushSettings(SettingsTestKit.into(outcome), settings);
        SettingsTestKit.await(outcome);
        assertEquals("1", member.remindPush);
        assertEquals("0", member.campaignPush);

        outcome.set(null);
        client.fetchPushSettings(SettingsTestKit.into(outcome));
        PushSettings fetched = new PushSettings((JSONObject) SettingsTestKit.await(outcome));
        assertEquals("1", fetched.remindPush);
        assertEquals("0", fetched.campaignPush);

        client.savePushSettings(fetched);
        assertEquals("1", new HttpClient(context).getCachedPushSettings().remindPush);
    }
}
