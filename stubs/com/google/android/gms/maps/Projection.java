// Stand-in for the Google Maps SDK's Projection (com.google.android.gms.maps): the part of the world the
// map's view shows, worked out (Web Mercator, 256 dp per world width at zoom 0) from the camera, the
// view's size and the map's padding, as no map is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;
    private final int[] padding;

    Projection(CameraPosition camera, int width, int height, float density, int[] padding) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
        this.padding = padding;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * density * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double targetX = (camera.target.longitude + 180) / 360 * world;
        double targetY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        // The camera target sits at the centre of the view less its padding (left, top, right, bottom).
        double left = targetX - (padding[0] + width - padding[2]) / 2.0;
        double top = targetY - (padding[1] + height - padding[3]) / 2.0;
        return new VisibleRegion(new LatLngBounds(at(left, top + height, world), at(left + width, top, world)));
    }

    private static LatLng at(double x, double y, double world) {
        double longitude = x / world * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(latitude, longitude);
    }
}
