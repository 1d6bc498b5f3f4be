// Stand-in for Google Play services' LocationCallback (com.google.android.gms.location): receives the
// updates of a FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
