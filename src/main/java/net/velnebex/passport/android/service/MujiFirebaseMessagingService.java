/*
 * Turns each FCM data message into a system notification, and restarts token registration when FCM
 * issues a new token. onMessageReceived reads ticker, title, text and target from the data map. It
 * builds an intent for NotificationActivity that carries target when present, wraps the intent in
 * an immutable PendingIntent, and posts the notification on the "muji_channel_01" channel after
 * creating that channel. onNewToken starts MujiFcmRegistrationIntentService, which fetches the
 * token again instead of using the one passed in.
 */
package net.velnebex.passport.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import b.y.w;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

import net.velnebex.passport.android.NotificationActivity;

import tw.com.mujipassport.android.app.R;

public class MujiFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Casting the millisecond clock to int keeps only the low 32 bits, and the result may be
        // negative. The value is both the PendingIntent request code and the notification ID, so
        // messages arriving in different milliseconds get separate notifications and do not
        // replace each other's PendingIntent.
        int requestId = (int) (new Date().getTime());

        Map<String, String> extras = remoteMessage.getData();
        String type = extras.get("type");
        String ticker = extras.get("ticker");
        String title = extras.get("title");
        String text = extras.get("text");
        String target = extras.get("target");

        w.W();
        w.W();
        w.W();
        w.W();
        w.W();

        Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
        // Without a target, the intent carries no extra and no NEW_TASK flag.
        if (target != null) {
            intent.putExtra("target", target);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching PendingIntent with the same request code.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), requestId, intent, flag);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "muji_channel_01"
        );

        notificationBuilder.setSmallIcon(R.drawable.ic_push);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is only posted when the manager is available. Creating a channel whose
        // ID already exists keeps the existing channel and only updates its name, so repeating
        // this on every message is fine.
        if (notificationManager != null) {
            String channelName = getString(R.string.notification_channel_01_name);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel;
            mChannel = new NotificationChannel("muji_channel_01", channelName, importance);
            notificationManager.createNotificationChannel(mChannel);
            notificationManager.notify(requestId, notificationBuilder.build());
        }
    }

    @Override
    public void onNewToken(String s) {

        Intent refreshService = new Intent(this, MujiFcmRegistrationIntentService.class);
        startService(refreshService);
    }

}
