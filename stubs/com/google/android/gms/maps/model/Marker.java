// Stand-in for the Google Maps SDK's Marker (com.google.android.gms.maps.model): a marker kept by a
// GoogleMap with its position, title and tag. Nothing is drawn, so there is no info window to show.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private Object tag;

    /**
     * The Maps SDK's Marker has no constructor taking MarkerOptions; there, markers come from
     * GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }
}
