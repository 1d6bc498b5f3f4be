/*
 * Single-method callback that receives one Location, possibly null, from LocationFinder.
 */
package app.location;

import android.location.Location;

/**
 * Result of LocationFinder: the device's location, or null when there is none.
 */
public interface LocationResultCallback {
    void onLocationResult(Location location);
}
