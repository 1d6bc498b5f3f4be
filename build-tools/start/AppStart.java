/*
 * Runs the app under Robolectric against a local stub server and reports what it ends up showing.
 * start() binds the server, then loops until a wall-clock deadline: each round it builds the
 * activity the app last started, runs every queued service and advances the main looper, and the
 * last activity built is the one reported. collectTexts walks that activity's view tree for
 * visible text, and savePng draws its decor view into a PNG. The server is stopped on every way
 * out of the loop and the report.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.ApiStubServer;

/**
 * The start command's driver (README, "Start"; run by the Maven profile "start"): starts the stub
 * API server, launches the manifest's launcher activity under Robolectric, the app's host here, and
 * lets it run as a device would, notifications and location allowed, for start.seconds (default
 * 10): the main looper's clock moves on, replies arrive, each activity the app starts is created
 * and each service it starts is run. Then it prints the screens shown in turn and the last one's
 * title and visible texts (with an open dialog's), and saves a PNG of it to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiStubServer server = null;
        // The app's URL resources name port 18080; another run on this machine may hold it a while.
        for (int i = 0; server == null; i++) {
            try {
                server = new ApiStubServer().start(18080);
            } catch (java.net.BindException e) {
                if (i == 120) throw e;
                if (i == 0) System.out.println("Waiting for port 18080...");
                Thread.sleep(1000);
            }
        }
        // try/finally so the stub server is stopped even when the app or the report throws.
        try {
            Application app = ApplicationProvider.getApplicationContext();
            // The user allows the notification and location prompts.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
            // The launcher activity's intent seeds the loop as the first activity to build.
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            List<String> screens = new ArrayList<>();
            Activity current = null;
            // start.seconds is read as a system property in seconds, e.g. -Dstart.seconds=30 gives
            // a deadline 30000 ms of wall-clock time away.
            long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
            while (System.currentTimeMillis() < end) {
                if (next != null) {
                    // setup() takes the activity through create, start and resume; each new
                    // activity becomes current, and earlier ones are left as they are.
                    current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    screens.add(current.getClass().getSimpleName());
                }
                // Drains every service started so far, each created and then given one start
                // command with flags 0 and start id 1.
                for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
                }
                // Real time lets replies from the stub server arrive; idleFor then moves the
                // looper's clock 100 ms and runs what is due. With the default 10 s there are at
                // most 200 rounds, so at most 20 s of looper time pass.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Read after idling, so an activity started during this round is built at the top
                // of the next; null when none was started.
                next = shadowOf(app).getNextStartedActivity();
            }
            System.out.println("Screens: " + String.join(" -> ", screens));
            System.out.println("Shown: " + current.getClass().getName() + ", title \"" + current.getTitle() + "\"");
            List<String> texts = new ArrayList<>();
            collectTexts(current.getWindow().getDecorView(), texts);
            System.out.println("Texts: " + texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the most recent dialog is checked, and only if it is still on screen.
            if (dialog != null && dialog.isShowing()) {
                // The list is reused, so it is cleared first and the dialog line lists only the
                // dialog's texts.
                texts.clear();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                System.out.println("Dialog: " + texts);
            }
            savePng(current.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first in child order; isShown() is false when the view or any ancestor isn't visible,
     * so a hidden subtree is skipped whole, and empty texts are left out.
     */
    static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static void savePng(View view) {
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // The size comes from layout; a zero width or height makes createBitmap throw, which
            // the catch below turns into the not-saved message.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Screen saved: target/start-screen.png (" + view.getWidth() + "x" + view.getHeight() + ")");
        } catch (Exception | LinkageError e) {
            System.out.println("Screen not saved: " + e);
        }
    }
}
