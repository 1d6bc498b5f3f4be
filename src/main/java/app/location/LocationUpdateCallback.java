/*
 * Feeds device location into a ShopSearchMapFragment. requestLastLocation checks both location
 * permissions, uses the last known fix to load the map, then registers this callback for
 * high-accuracy updates. Each update stores the latest coordinates on the fragment and reloads the
 * map and nearby shops. Owner and host are both cast to ShopSearchMapFragment, so each must be
 * that fragment.
 */
package app.location;

import android.content.Context;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import app.shop.map.ShopSearchMapFragment;

public class LocationUpdateCallback extends LocationCallback {

    public LocationHost host;
    public LocationOwner owner;
    public Context context;
    public FusedLocationProviderClient fusedLocationClient;

    public interface LocationHost {

    }

    public interface LocationOwner {

    }

    public LocationUpdateCallback(Context ctx, LocationOwner owner, LocationHost host) {
        context = ctx;
        this.owner = owner;
        this.host = host;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        // Any other LocationOwner implementation throws ClassCastException here; a null owner
        // reaches throw null, which raises NullPointerException.
        ShopSearchMapFragment fragment = (ShopSearchMapFragment) owner;
        if (fragment == null) {
            throw null;
        } else {
            // Without a result the fragment keeps its previous coordinates, and the shop search
            // below still uses them.
            if (locationResult != null) {
                fragment.currentLatitude = locationResult.getLastLocation().getLatitude();
                fragment.currentLongitude = locationResult.getLastLocation().getLongitude();
            }

            // Once shops have been requested, an update reloads only while permissionGranted is
            // set, and clearing it lets one grant allow just one reload.
            if (fragment.hasRequestedShops) {
                if (!fragment.permissionGranted) {
                    return;
                }
                fragment.permissionGranted = false;
            }

            fragment.loadMapFragment();
            fragment.loadNearbyShops(fragment.currentLatitude, fragment.currentLongitude);
            return;
        }
    }

    public void requestLastLocation() {

        // Fine and coarse permission must both be granted; if either is missing, neither the last
        // location nor updates are requested.
        if(ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != android.content.pm.PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != android.content.pm.PackageManager.PERMISSION_GRANTED)
            return;

        // Create the location request to start receiving updates
        LocationRequest mLocationRequest = new LocationRequest();
        // Asks for updates every 5 s, no faster than every 1 s, at high accuracy; this request is
        // used only by the update registration below.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener() {
                    public void onSuccess(Object  location) {
                        // Got last known location. In some rare situations this can be null.
                        ShopSearchMapFragment fragment = (ShopSearchMapFragment) host;
                        if (fragment == null) {
                            throw null;
                        } else {
                            // A null last location keeps the previous coordinates; this path loads
                            // the map but not the nearby shops.
                            if (location != null) {
                                fragment.currentLatitude = ((Location) location).getLatitude();
                                fragment.currentLongitude = ((Location) location).getLongitude();
                            }

                            fragment.loadMapFragment();
                            return;
                        }
                    }
                });
        // Updates are delivered to onLocationResult above until this callback is removed from the
        // client.
        fusedLocationClient.requestLocationUpdates(mLocationRequest, this, null);

    }
}
