// Stand-in for the Google Maps SDK's LatLngBounds (com.google.android.gms.maps.model): a box between its
// south-west and north-east corners, which may cross the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Nothing is checked here; the Maps SDK throws when the south-west latitude is above the
     * north-east one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double east = northeast.longitude >= southwest.longitude ? northeast.longitude : northeast.longitude + 360;
        double longitude = (southwest.longitude + east) / 2;
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                longitude > 180 ? longitude - 360 : longitude);
    }
}
