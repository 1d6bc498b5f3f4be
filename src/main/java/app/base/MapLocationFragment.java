package app.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import app.common.base.CustomMapFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import tw.com.mujipassport.android.app.R;

/**
 * All fragments that use a map that needs to display a central location should
 * extend this class
 */
public abstract class MapLocationFragment extends BaseLocationFragment implements OnMapReadyCallback {

	/**
	 * Pre-populate the map's center location using the cached location if any
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		// The camera starts at the stored coordinates, or at the resource defaults, before any fix
		// arrives. This needs an attached activity.
		Context context = getActivity();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String latitude = sharedPreferences.getString("cacheLatitude", context.getString(R.string.maps_default_latitude));
		String longitude = sharedPreferences.getString("cacheLongitude", context.getString(R.string.maps_default_longitude));
		Location lastLocation = new Location("cash");
		lastLocation.setLatitude(Double.parseDouble(latitude));
		lastLocation.setLongitude(Double.parseDouble(longitude));

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())) // Sets the center of the map to location user
				.zoom(14)                   // Sets the zoom
				.build();                   // Creates a CameraPosition from the builder

		map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	@Override
	public void onResume() {
		// Location work in super.onResume starts before the map is requested.
		super.onResume();

		// The map is only requested when a child added with tag "MapFragment" exists and is a
		// CustomMapFragment.
		Fragment mapFragment = getChildFragmentManager().findFragmentByTag("MapFragment");
		if (mapFragment != null) {
			((CustomMapFragment) mapFragment).getMapAsync(this);
		}
	}
}
