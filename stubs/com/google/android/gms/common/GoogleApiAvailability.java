// Stand-in for Google Play services' availability check (com.google.android.gms.common.GoogleApiAvailability).
// The Play services app is not on this machine; the stand-ins in stubs/ take its place, so the check reports
// ConnectionResult.SUCCESS, or the ConnectionResult code a run or test sets in the system property
// stubs.play_services_status (e.g. 1, SERVICE_MISSING).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // A value that isn't an integer throws NumberFormatException here, where Play services
        // returns a status code.
        return Integer.parseInt(System.getProperty("stubs.play_services_status",
                String.valueOf(ConnectionResult.SUCCESS)));
    }
}
