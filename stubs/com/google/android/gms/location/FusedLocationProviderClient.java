// Stand-in for Google Play services' FusedLocationProviderClient (com.google.android.gms.location), which
// needs the Play services app: the device's position from this machine's setting (see DeviceLocation),
// as a completed Task (play-services-tasks) or as updates until they are removed.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Map<LocationCallback, DeviceLocation.Updates> updates = new HashMap<>();

    FusedLocationProviderClient() {
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(DeviceLocation.get());
    }

    /** Updates go to the looper's thread; without a looper, to the calling thread's (or the main one). */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        DeviceLocation.Updates callbackUpdates = new DeviceLocation.Updates(request, looper, new DeviceLocation.Receiver() {
            @Override
            public void onLocation(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        });
        updates.put(callback, callbackUpdates);
        callbackUpdates.start();
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        DeviceLocation.Updates callbackUpdates = updates.remove(callback);
        if (callbackUpdates != null) {
            callbackUpdates.stop();
        }
        return Tasks.forResult(null);
    }
}
