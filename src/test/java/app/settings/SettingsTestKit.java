package app.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import app.api.ApiCallback;

import java.util.concurrent.atomic.AtomicReference;

import net.velnebex.passport.android.ModalActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import server.ApiStubServer;
import server.TestServer;
import server.Member;

/**
 * For the settings tests: the stub API server on the port the URL resources name, a signed-in
 * member, a screen opened in ModalActivity, and a way to wait for a callback.
 */
public class SettingsTestKit {

    public static ApiStubServer start() throws Exception {
        return TestServer.start();
    }

    /** A new member on the server whose credentials the app holds, as after registration. */
    public static Member signIn(ApiStubServer server, Context context) {
        Member member = new Member("2" + System.nanoTime() % 1000000000000L, "salt" + System.nanoTime(), "1234");
        server.members.put(member.barcodeNo, member);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", member.barcodeNo)
                .putString("app_auth_key", member.salt).commit();
        return member;
    }

    /** Opens the screen in ModalActivity, as the app's menus do, and gives the screen. */
    public static <T extends Fragment> T open(Class<T> screen) {
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class,
                new Intent().putExtra("fragmentClass", screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.cast(modal.getSupportFragmentManager().findFragmentByTag("ModalActivity")
                .getChildFragmentManager().getFragments().get(0));
    }

    /** Runs the main looper until the condition holds (or 5 s have passed). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A callback that records what reached it: the JSON, the code, or "failure: message". */
    public static ApiCallback into(final AtomicReference<Object> outcome) {
        return new ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(String message) { outcome.set("failure: " + message); }
        };
    }

    public static Object await(AtomicReference<Object> outcome) throws InterruptedException {
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }
}
