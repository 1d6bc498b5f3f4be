package app.location;

import android.location.Location;

/**
 * Receives the one location fix a LocationFinder looks for; null when there is none (no
 * permission, or no fix in time).
 */
public interface LocationCallback2 {
    void onLocationResult(Location location);
}
