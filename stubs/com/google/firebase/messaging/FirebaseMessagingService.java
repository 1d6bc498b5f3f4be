// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging), which is
// not served. A message reaches the app's service the way the system hands one over: startService with an
// Intent whose action is com.google.firebase.MESSAGING_EVENT and whose extras are the message's data. A new
// token arrives with the action com.google.firebase.messaging.NEW_TOKEN (sent by FirebaseMessaging).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The callbacks run here on the main thread, inside onStartCommand; the SDK calls them on
        // a background thread.
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        } else if (intent != null && FirebaseMessaging.ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra(FirebaseMessaging.EXTRA_TOKEN));
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
