// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): how often and how
// far apart the fused location stand-in hands on the device's position (see DeviceLocation).
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Both intervals default to a minute here, while Play services uses an hour, ten minutes and
     * balanced-power priority.
     */
    long interval = 60 * 1000;
    long fastestInterval = 60 * 1000;
    int priority = PRIORITY_HIGH_ACCURACY;
    float smallestDisplacement;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
