/*
 * A started service that does nothing on a start command and refuses binding; its only effect is
 * that it is running.
 */
package net.velnebex.passport.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity while it lives and stopped when it ends; SchemeActivity treats a running
 * one as "the app is already running".
 */
public class PassportMainService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
