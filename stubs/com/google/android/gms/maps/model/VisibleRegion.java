// Stand-in for the Google Maps SDK's VisibleRegion (com.google.android.gms.maps.model): what the map's
// view shows (see Projection).
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    /**
     * Bounds only; the Maps SDK's VisibleRegion also holds four corner points.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
