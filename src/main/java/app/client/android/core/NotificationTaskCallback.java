/*
 * All three outcomes lead to the same routing, so the tap reaches its task whether or not the call
 * succeeded; the reply itself is never read.
 */
package app.client.android.core;

import android.app.ActivityManager;

import app.api.ApiRequest;

import net.velnebex.passport.android.NotificationActivity;

import org.json.JSONObject;

/** The general list of a notification tap has loaded (or failed): NotificationActivity routes to the running task. */
public class NotificationTaskCallback implements ApiRequest.ApiCallback {
    public final NotificationActivity activity;
    public final ActivityManager.RunningTaskInfo taskInfo;

    public NotificationTaskCallback(NotificationActivity activity, ActivityManager.RunningTaskInfo taskInfo) {
        this.activity = activity;
        this.taskInfo = taskInfo;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // The JSON is ignored; only the fact that the call has ended matters here.
        NotificationActivity.routeToTask(activity, taskInfo);
    }

    @Override
    public void onError(int code) {
        // An error code is routed exactly like a success.
        NotificationActivity.routeToTask(activity, taskInfo);
    }

    @Override
    public void onFailure(ApiRequest<?> request) {
        // A failed request is routed the same way, so the tap is never left without a screen.
        NotificationActivity.routeToTask(activity, taskInfo);
    }
}
