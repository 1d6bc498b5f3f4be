package app.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Finds the device's current location once, through the fused location provider, and hands it to
 * the callback (null when there is no fix or the lookup failed). After stop() nothing is handed on.
 */
public class LocationFinder {
    public final Context context;
    public final LocationCallback2 callback;
    public boolean stopped;

    public LocationFinder(Context context, LocationCallback2 callback) {
        this.context = context;
        this.callback = callback;
    }

    @SuppressWarnings("MissingPermission")
    public void start() {
        stopped = false;
        LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                if (!stopped) {
                    callback.onLocationResult(task.isSuccessful() ? task.getResult() : null);
                }
            }
        });
    }

    public void stop() {
        stopped = true;
    }
}
