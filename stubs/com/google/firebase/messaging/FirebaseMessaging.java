// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase.messaging), which is not
// served. getToken() gives this app install's registration token: made once on this machine (a random id)
// and kept in the preferences file "com.google.firebase.messaging" under "token". When the token is first
// made it is handed to the app's messaging service (onNewToken), as the system does.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {

    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String EXTRA_TOKEN = "token";

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            // The real SDK is handed the application as the process starts; here it is read from the process.
            instance = new FirebaseMessaging(ActivityThread.currentApplication());
        }
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        // The task is complete before it is returned, and the token is read (and, on first use,
        // written and sent) on the caller's thread; the SDK's task finishes later, off that
        // thread.
        source.setResult(token());
        return source.getTask();
    }

    private synchronized String token() {
        SharedPreferences preferences =
                context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
            Intent messaging = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                    .setPackage(context.getPackageName());
            for (ResolveInfo service : context.getPackageManager().queryIntentServices(messaging, 0)) {
                context.startService(new Intent(ACTION_NEW_TOKEN)
                        .setClassName(service.serviceInfo.packageName, service.serviceInfo.name)
                        .putExtra(EXTRA_TOKEN, token));
            }
        }
        return token;
    }
}
