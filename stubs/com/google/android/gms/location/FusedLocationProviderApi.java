// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location), used over a
// connected GoogleApiClient: the device's position from this machine's setting (see DeviceLocation).
// Updates go to the main thread while the client stays connected.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return DeviceLocation.get();
    }

    /**
     * Returns nothing, where Play services returns a PendingResult<Status>.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        new DeviceLocation.Updates(request, Looper.getMainLooper(), new DeviceLocation.Receiver() {
            @Override
            public void onLocation(Location location) {
                listener.onLocationChanged(location);
            }
        }) {
            @Override
            boolean active() {
                return client.isConnected();
            }
        }.start();
    }
}
