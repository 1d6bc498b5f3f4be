/*
 * Entry point for notification taps that decides where the app resumes by looking at the most
 * recent running task. onCreate either restarts through SplashActivity or runs GeneralListLoader
 * with a NotificationTaskCallback that holds this activity and the task info. routeToTask takes
 * the same pair and either starts MainActivity or brings the task's base activity forward, passing
 * on any "target" extra. It finishes the activity on every path.
 */
package net.velnebex.passport.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.client.android.core.NotificationTaskCallback;
import app.api.GeneralListLoader;

public class NotificationActivity extends Activity {

    public static void routeToTask(NotificationActivity activity, ActivityManager.RunningTaskInfo taskInfo) {
        // backStackが存在する場合、構成を取得して、同じActivityへ
        if (taskInfo.numActivities == 1) {
            // backStackに何もない場合
            boolean notFromHistory = false;
            // notFromHistory is true for a fresh launch, not a relaunch from recents. Only then is
            // MainActivity started. Either way this activity finishes.
            if (activity.getIntent() != null && (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                notFromHistory = true;
            }
            if (notFromHistory) {
                Intent intent = new Intent(activity, MainActivity.class);
                if (activity.getIntent().hasExtra("target")) {
                    intent.putExtra("target", activity.getIntent().getStringExtra("target"));
                }
                activity.startActivity(intent);
            }
        } else {
            // With other activities in the task, an ACTION_VIEW intent aimed at the base activity
            // with CLEAR_TOP closes the activities above it and resumes the base with the target
            // extra.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(taskInfo.baseActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (activity.getIntent().hasExtra("target")) {
                intent.putExtra("target", activity.getIntent().getStringExtra("target"));
            }
            activity.startActivity(intent);
        }
        // Finishing on every branch, including a recents relaunch where nothing is started, takes
        // this activity out of the task.
        activity.finish();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) lists the most recent task first, and get(0) is used as the task that
        // holds this activity.
        final ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);

        boolean restartFromSplash = false;
        // If this activity is alone in its task and has no intent or was relaunched from recents,
        // startup restarts through SplashActivity. Otherwise GeneralListLoader takes over.
        if (taskInfo.numActivities == 1) {
            // A null intent is treated the same as a relaunch from recents.
            if (getIntent() == null || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                restartFromSplash = true;
            }
        }

        if (restartFromSplash) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            GeneralListLoader generalListLoader = new GeneralListLoader(
                    getApplicationContext(),
                    new NotificationTaskCallback(this, taskInfo)
            );
            generalListLoader.execute();
        }
    }

}
