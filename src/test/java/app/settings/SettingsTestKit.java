/*
 * Helpers shared by the settings tests, all driving Robolectric's main looper by hand. They start
 * the stub server, seed a member into both the server and default shared preferences, and open
 * screens inside ModalActivity, either directly or through MainActivity's side menu. They also
 * find the screen on top and poll until an asynchronous result arrives. Every call that starts an
 * activity or clicks idles the main looper afterwards, so posted fragment transactions and
 * callbacks have run before the caller looks. signIn writes the preferences the screens are then
 * opened against, so it comes first.
 */
package app.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import app.api.ApiCallback;

import java.util.concurrent.atomic.AtomicReference;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.ApiStubServer;
import server.TestServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/**
 * For the settings tests: the stub API server on the port the URL resources name, a signed-in
 * member, a screen opened in ModalActivity, and a way to wait for a callback.
 */
public class SettingsTestKit {

    /**
     * Delegates to TestServer.start; the shown test classes call it once per class and stop the
     * server after.
     */
    public static ApiStubServer start() throws Exception {
        return TestServer.start();
    }

    /** A new member on the server whose credentials the app holds, as after registration and the terms. */
    public static Member signIn(ApiStubServer server, Context context) {
        // The barcode is "2" followed by the nanosecond clock modulo 10^12, so it has at most 13
        // digits: a nanoTime of 123456789012345 gives "2456789012345". Leading zeros of the
        // remainder drop out and give a shorter code; the salt uses a second clock reading.
        Member member = new Member("2" + System.nanoTime() % 1000000000000L, "salt" + System.nanoTime(), "1234");
        server.members.put(member.barcodeNo, member);
        // commit rather than apply writes synchronously, so the values are in place before the
        // next screen opens. The salt goes in as app_auth_key and the server's agreement version
        // as the accepted terms version.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", member.barcodeNo)
                .putString("app_auth_key", member.salt).putString("mujiPassportTermOfUseVersion", server.agreementVersion).commit();
        return member;
    }

    /** Opens the screen in ModalActivity, as the app's menus do, and gives the screen. */
    public static <T extends Fragment> T open(Class<T> screen) {
        // The screen's class travels as the fragmentClass extra; setup runs create, start and
        // resume.
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class,
                new Intent().putExtra("fragmentClass", screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is the first child fragment of the host fragment tagged "ModalActivity"; an
        // empty child list throws IndexOutOfBoundsException.
        return screen.cast(modal.getSupportFragmentManager().findFragmentByTag("ModalActivity")
                .getChildFragmentManager().getFragments().get(0));
    }

    /** The main screen on its my shop tab (as a notification's target "5" opens it). */
    public static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("target", "5")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps a side menu entry of the main screen and opens the ModalActivity it starts. */
    public static ModalActivity fromDrawer(MainActivity main, int entry) {
        main.findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        // If the click also queued a start for a result, that entry is taken off too, so later
        // checks of that queue start empty.
        if (shadowOf(main).peekNextStartedActivityForResult() != null) shadowOf(main).getNextStartedActivityForResult();
        // Robolectric only records starts and does not launch them, so the captured intent is
        // replayed into a new ModalActivity.
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return modal;
    }

    /** The screen on top in a ModalActivity. */
    public static Fragment top(ModalActivity modal) {
        // Unlike open, this reads R.id.content of the host's child manager, so it gives the screen
        // pushed last rather than the first one added.
        return modal.getSupportFragmentManager().findFragmentByTag("ModalActivity").getChildFragmentManager()
                .findFragmentById(R.id.content);
    }

    /** Runs the main looper until the condition holds (or 5 s have passed). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 25 ms sleep plus a looper idle, so up to about 25 s. The sleep
        // lets background work such as calls to the stub server finish. If the condition never
        // holds it returns quietly, and the caller's next assertion reports it.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A callback that records what reached it: the JSON, the code, or "failure: message". */
    public static ApiCallback into(final AtomicReference<Object> outcome) {
        // Each outcome overwrites the last. Codes are boxed Integers, so a caller tells the cases
        // apart by type: JSONObject, Integer, or a String starting "failure: ".
        return new ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(String message) { outcome.set("failure: " + message); }
        };
    }

    /**
     * Gives null if nothing arrives within waitFor's rounds.
     */
    public static Object await(AtomicReference<Object> outcome) throws InterruptedException {
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }
}
