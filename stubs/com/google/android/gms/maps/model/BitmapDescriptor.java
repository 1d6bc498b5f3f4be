// Stand-in for the Google Maps SDK's BitmapDescriptor (com.google.android.gms.maps.model): the image a
// marker would be drawn with (nothing is drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
