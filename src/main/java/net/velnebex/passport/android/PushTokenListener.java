/*
 * Receives the result of the token task. On failure it passes the task's exception text to
 * w.debugLog and stops. On success it hands the token string to the notification client of the
 * activity's pinpointManager.
 */
package net.velnebex.passport.android;

import b.y.w;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/** The FCM token fetched at MainActivity's start: registered with its Pinpoint manager. */
public class PushTokenListener implements OnCompleteListener<String> {
    public final MainActivity activity;

    public PushTokenListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            w.debugLog("Fetching FCM registration token failed." + task.getException());
            // Returning here means no token is registered with the client during this run.
            return;
        }
        activity.pinpointManager.getNotificationClient().registerDeviceToken(task.getResult());
    }
}
