/*
 * Turns one location request into exactly one callback. start checks for fine or coarse
 * permission, arms a main-looper timeout, then asks the fused provider for its last known
 * location; only if that is null and the search is still live does it subscribe to high-accuracy
 * updates every second. The last location, the first update and the timeout all go through
 * deliver, which lets the first of them through and drops the rest by way of running. stop removes
 * both the timeout and the update subscription.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Finds the device's current location once through the fused location provider: the last known
 * location, else the first update within TIMEOUT_MS. The callback gets null without a location
 * permission or when no fix comes in time; after stop() it gets nothing.
 */
public class LocationFinder {

    /**
     * After 20 000 ms deliver(null) runs if nothing came first. This also covers a failed
     * last-location task, which has no listener here.
     */
    static final long TIMEOUT_MS = 20000;

    public final Context context;
    public final LocationResultCallback callback;
    final FusedLocationProviderClient client;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from a permitted start until the first delivery or stop. deliver checks it, so only one
     * result is ever reported.
     */
    boolean running;

    final LocationCallback updates = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            // A batch may hold several fixes; getLastLocation takes the newest of them.
            deliver(result.getLastLocation());
        }
    };

    final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            deliver(null);
        }
    };

    public LocationFinder(Context context, LocationResultCallback callback) {
        this.context = context;
        this.callback = callback;
        this.client = LocationServices.getFusedLocationProviderClient(context);
    }

    public void start() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Reported at once, without setting running or posting the timeout.
            callback.onLocationResult(null);
            return;
        }
        running = true;
        handler.postDelayed(timeout, TIMEOUT_MS);
        client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    deliver(location);
                } else if (running) {
                    client.requestLocationUpdates(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(1000).setFastestInterval(1000), updates, Looper.getMainLooper());
                }
            }
        });
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(timeout);
        client.removeLocationUpdates(updates);
    }

    void deliver(Location location) {
        if (!running) return;
        // stop runs before the callback, so a callback that calls start again is not undone
        // afterwards.
        stop();
        callback.onLocationResult(location);
    }
}
