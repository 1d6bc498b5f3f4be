// Part of the fused location stand-in (Google Play services' com.google.android.gms.location, which needs the
// Play services app): the device's position on this machine. It is the system property stubs.location,
// "latitude,longitude" in degrees (e.g. 35.6812,139.7671), which a run or test sets and may change while
// it runs; unset, the device has no fix.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

final class DeviceLocation {

    static final String PROPERTY = "stubs.location";

    private DeviceLocation() {
    }

    static Location get() {
        String value = System.getProperty(PROPERTY);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException(PROPERTY + " must be \"latitude,longitude\": " + value);
        }
        // No accuracy or elapsed-realtime time is set here, unlike fused fixes from Play services,
        // which carry both.
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        location.setTime(System.currentTimeMillis());
        return location;
    }

    interface Receiver {
        void onLocation(Location location);
    }

    /**
     * Location updates for one request: every interval on the looper's thread, the device's position is
     * read and handed on when there is a first fix or it moved at least the smallest displacement.
     */
    static class Updates implements Runnable {
        private final LocationRequest request;
        private final Handler handler;
        private final Receiver receiver;
        private Location last;
        private boolean stopped;

        Updates(LocationRequest request, Looper looper, Receiver receiver) {
            this.request = request;
            this.handler = new Handler(looper);
            this.receiver = receiver;
        }

        /** Whether the updates are still wanted. */
        boolean active() {
            return true;
        }

        void start() {
            handler.post(this);
        }

        void stop() {
            stopped = true;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (stopped || !active()) {
                return;
            }
            Location now = get();
            if (now != null && (last == null || last.distanceTo(now) >= request.smallestDisplacement)) {
                last = now;
                receiver.onLocation(now);
            }
            if (!stopped) {
                // Updates come every interval, and fastestInterval and priority change nothing
                // here, whereas Play services may deliver updates as often as fastestInterval.
                handler.postDelayed(this, request.interval);
            }
        }
    }
}
