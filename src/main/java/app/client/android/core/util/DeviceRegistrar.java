/*
 * Runs the advertising ID lookup on a new thread for each call and posts the result to
 * TokenCallback on the main thread, which continues the token registration. The callback is called
 * exactly once per register call, with the ID or with null.
 */
package app.client.android.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.client.android.core.fcm.TokenCallback;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the device's advertising ID off the main thread (Play services forbids it there) and hands
 * it to the callback on the main thread: null when it can't be had or the user limits ad tracking.
 */
public class DeviceRegistrar {
    public final Context context;

    public DeviceRegistrar(Context context) {
        this.context = context;
    }

    public void register(final TokenCallback callback) {
        // The handler is created before the thread starts and is bound to the main looper, so the
        // result reaches the main thread whichever thread called register.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adId = null;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // When the user limits ad tracking, the ID is dropped and null is passed on.
                    if (!info.isLimitAdTrackingEnabled()) {
                        adId = info.getId();
                    }
                } catch (Exception e) {
                    b.y.w.debugLog("advertising ID: " + e.getLocalizedMessage());
                }
                final String result = adId;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdIdLoaded(result);
                    }
                });
            }
        }).start();
    }
}
