// Stand-in for the Google Maps SDK's OnMapReadyCallback (com.google.android.gms.maps): receives the map
// of SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
