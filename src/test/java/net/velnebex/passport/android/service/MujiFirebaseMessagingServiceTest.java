/*
 * Drives the push messaging service the way the messaging system would, then follows the
 * notification's tap through NotificationActivity to the screen it starts. deliver builds the
 * service with a MESSAGING_EVENT intent and returns the one notification it posted. task fakes the
 * running task, so the tap sees either one activity or three. One stub server serves the whole
 * class, and the tap tests set up a member through StartFlowTest before delivering.
 */
package net.velnebex.passport.android.service;

import static net.velnebex.passport.android.StartFlowTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.Collections;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.NotificationActivity;
import net.velnebex.passport.android.SplashActivity;
import net.velnebex.passport.android.StartFlowTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ApiStubServer;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/** A push message: its notification, the tap on it, and the screen its target opens. */
@RunWith(RobolectricTestRunner.class)
public class MujiFirebaseMessagingServiceTest {
    static ApiStubServer server;
    Application app = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The message as the messaging system hands it to the app's service; returns its notification. */
    Notification deliver(String target) {
        // create followed by startCommand runs the service's message handling; the title, text and
        // target extras carry the message data.
        Robolectric.buildService(MujiFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Autumn sale").putExtra("text", "From Friday").putExtra("target", target))
                .create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, so each test may call this helper only once. The
        // channel check shows that delivery also creates the channel, named from resources.
        assertEquals(1, shadowOf(manager).size());
        assertEquals(app.getString(R.string.notification_channel_01_name), manager.getNotificationChannel("muji_channel_01").getName());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Replaces the running task list with a single task based on MainActivity holding the given
     * number of activities. The tap tests pass 1 in one case and 3 in the other, and get different
     * launches.
     */
    void task(int activities) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = activities;
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void aTapWithTheAppClosedOpensTheTargetsTab() throws Exception {
        StartFlowTest.member(server);
        task(1);
        Notification notification = deliver("5-1");
        assertEquals("Autumn sale", shadowOf(notification).getContentTitle());
        // getSavedIntent recovers the Intent wrapped in the PendingIntent, so the test can replay
        // it into NotificationActivity by hand.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(NotificationActivity.class, tap).create();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("5-1", main.getStringExtra("target"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Idling lets the navigation triggered by the target run before the current destination is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.my_shop_fragment, screen.navController.getCurrentDestination().getId());
    }

    @Test
    public void aTapWhileTheAppRunsBringsBackItsTask() throws Exception {
        StartFlowTest.member(server);
        task(3);
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(deliver("1-2").contentIntent).getSavedIntent()).create();
        Intent back = nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // assertEquals on the whole flag set means CLEAR_TOP is the only flag, with no NEW_TASK or
        // SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertEquals("1-2", back.getStringExtra("target"));
        // Without SINGLE_TOP, the main screen is made anew with the target (its onNewIntent reads none).
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
    }

    @Test
    public void aTapReopenedFromRecentsStartsFromTheSplash() throws Exception {
        task(1);
        Intent tap = shadowOf(deliver("5").contentIntent).getSavedIntent();
        // LAUNCHED_FROM_HISTORY marks a relaunch from recents. With it, NotificationActivity
        // starts SplashActivity instead of the target, so this test needs no member.
        Robolectric.buildActivity(NotificationActivity.class, tap.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).create();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewTokenStartsTheTokenRegistration() {
        // onNewToken is called directly; the only expected effect is that the token registration
        // service starts.
        Robolectric.buildService(MujiFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals(MujiFcmRegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
