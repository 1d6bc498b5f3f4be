// Stand-in for Google Play services' LocationServices (com.google.android.gms.location), which needs the
// Play services app: the entry points of the fused location stand-in (the device's position comes from
// this machine's setting, see DeviceLocation).
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }
}
