/*
 * Drives a fragment's location lookup through the Google Play Services fused location provider,
 * falling back to coordinates stored in default shared preferences. onResume checks the Play
 * Services status and update mode and asks for permission. Once permission is granted,
 * startLocationSearch arms a 20-second timeout and connects the client. onConnected reports the
 * last known location and then subscribes locationListener, unless only the cache is wanted. Live
 * fixes are saved under "cacheLatitude"/"cacheLongitude", which applyCachedLocation reads back on
 * denial, connection failure or timeout; subclasses get results through onLocationReceived.
 */
package app.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import b.y.w;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.DenyListener;

import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import tw.com.mujipassport.android.app.R;

/**
 * Fragments implementing this can get location updates from
 * Fused-Location
 *
 * Location permission is requested if needed
 */
public abstract class BaseLocationFragment extends BaseFragment
		implements DenyListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Google Play Services client for Fused Location
	 */
	public GoogleApiClient apiClient;
	/**
	 * Looked up from the activity's R.id.loadingMap on each resume and cleared with the view, so
	 * every use is null-checked; it is hidden whenever a search ends.
	 */
	public ProgressBar progressBar;
	/**
	 * Timeout timer for the current search; replaced by each search and cancelled on pause and on
	 * the first live fix.
	 */
	public Timer timer;
	/**
	 * Stays true only until the first requestLocationPermission call, so onResume asks
	 * automatically just once.
	 */
	public boolean askPermission = true;
	/**
	 * Set when the system dialog was shown and cleared when fine location is granted; while set
	 * without a pending retry, onResume shows the stored location instead of searching.
	 */
	public boolean permissionRequested = false;
	public boolean permissionGranted = false;

	/**
	 * ALWAYS keeps receiving updates, ONCE disconnects after the first live fix, ONLY_CACHE
	 * disconnects after reading the last known location, and NONE makes onResume skip location
	 * work.
	 */
	public enum LocationUpdateMode {ALWAYS, ONCE, ONLY_CACHE, NONE}
	public LocationUpdateMode updateMode = LocationUpdateMode.ALWAYS;

	/**
	 * Controls only whether the last known location is passed on; onConnected stores it either
	 * way.
	 */
	public boolean updateFromLast = true;

	public boolean showErrorOnTimeout = false;

	/**
	 * Read once in onCreate; any value other than SUCCESS makes onResume skip location work.
	 */
	public int playServicesStatus = ConnectionResult.SUCCESS;

	/**
	 * fromCache is true for stored or last-known locations and false for live updates from
	 * locationListener.
	 */
	public abstract void onLocationReceived(Location loc, boolean fromCache);

	/**
	 * Bound to the looper of the thread that creates the fragment; the timeout posts through it to
	 * leave the Timer thread.
	 */
	public Handler handler = new Handler();

	/**
	 * When true, onResume asks again if permission is still missing, then clears the flag.
	 */
	public boolean pendingRequest = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		playServicesStatus = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(getContext());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		progressBar = null;
	}

	@Override
	@SuppressLint("HandlerLeak")
	public void onResume() {
		super.onResume();

		// Without an activity the lookup throws, the exception is caught and progressBar keeps its
		// previous value.
		try {
			progressBar = (ProgressBar) getActivity().findViewById(R.id.loadingMap);
		} catch (NullPointerException e) {
			w.W();
			e.getLocalizedMessage();
		}

		if (playServicesStatus != ConnectionResult.SUCCESS || updateMode == LocationUpdateMode.NONE) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			return;
		}

		if (askPermission) {
			requestLocationPermission();
		}

		// Permission still not granted
		if (!pendingRequest && permissionRequested) {
			// Reached when the dialog was shown, permission is still missing and no retry is
			// pending; the stored or default coordinates go straight to the map instead of through
			// onLocationReceived.
			ShopSearchFragment fragment = (ShopSearchFragment) this;
			Context context = fragment.getActivity();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String latitude = sharedPreferences.getString("cacheLatitude", context.getString(R.string.maps_default_latitude));
			String longitude = sharedPreferences.getString("cacheLongitude", context.getString(R.string.maps_default_longitude));
			Location cachedLocation = new Location("cash");
			cachedLocation.setLatitude(Double.parseDouble(latitude));
			cachedLocation.setLongitude(Double.parseDouble(longitude));
			// The map shows the stored place without the my-location layer, and the lists are empty.
			fragment.showMapAt(cachedLocation, true);
			fragment.setLoadingVisible(false);
			fragment.showCheckInShops(null);
			fragment.showNearShops(null);
			fragment.selectedShop = null;
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			return;
		}

		if (pendingRequest && !permissionGranted) {
			requestLocationPermission();
			pendingRequest = false;
		}

		// onPause disconnects the client, so each resume with permission starts a fresh search.
		if (permissionGranted) {
			startLocationSearch();
			pendingRequest = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops updates and the timeout while paused so no callback arrives for a hidden fragment.
		disconnectClient();

		if (timer != null) {
			timer.cancel();
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}


	/**
	 * Both fine and coarse must already be granted to skip the dialog; the answer arrives in
	 * onRequestPermissionsResult with request code 100.
	 */
	public final void requestLocationPermission() {
		askPermission = false;
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
			permissionGranted = true;
			return;
		}

		permissionRequested = true;

		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				100);
	}


	@Override
	public void onDenied(int requestCode) {
		// Falls back to the stored location.
		applyCachedLocation();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 100: {
				// Only the fine-location entry decides; for results {fine: GRANTED, coarse:
				// DENIED} the search still starts.
				for (int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];
					int grantResult = grantResults[i];
					switch (permission) {
						case Manifest.permission.ACCESS_FINE_LOCATION: {
							if (grantResult == PackageManager.PERMISSION_GRANTED) {
								permissionGranted = true;
								permissionRequested = false;
								startLocationSearch();
							} else {
								applyCachedLocation();
							}
							break;
						}
					}
				}
			}
		}
	}

	public final void startLocationSearch() {
		// Timeout if it takes too long; a grant starts the search before the resume that follows it
		// starts it again, so the earlier timeout is cancelled.
		if (timer != null) {
			timer.cancel();
		}
		// A cancelled Timer cannot schedule again, so each search needs a new one.
		timer = new Timer();
		// After 20000 ms (20 s) without a live fix, the task disconnects on the Timer thread, then
		// on the handler reports the stored location.
		timer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						disconnectClient();
						handler.post(
								new Runnable() {
									@Override
									public void run() {
										// disconnectClient has already nulled apiClient, so this
										// second disconnect does nothing.
										cancelLocationClient(BaseLocationFragment.this);
										applyCachedLocation();
										// Explain to the user...
										if (showErrorOnTimeout && getActivity() != null) {
											if (progressBar != null) {
												progressBar.setVisibility(View.GONE);
											}
											ConfirmDialogFragment.newInstance(getString(R.string.location_error_message))
													.showDialog(getFragmentManager());
										}
									}
								});
					}
				}, 20000);

		w.W();

		// The client is built once and reused until disconnectClient or onConnectionSuspended
		// drops it; the application context keeps it from holding the activity.
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		// Leads to onConnected or onConnectionFailed.
		apiClient.connect();
	}

	public LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			String message = "onLocationChanged FUSION " + location;
			w.W();

			// Updates arriving after detach are ignored.
			if (getActivity() == null) {
				return;
			}

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			editor.putString("cacheLatitude", String.valueOf(location.getLatitude()));
			editor.putString("cacheLongitude", String.valueOf(location.getLongitude()));
			// Stored synchronously so a later applyCachedLocation reads this fix.
			editor.commit();

			onLocationReceived(location, false);
			// A live fix ends the timeout, so no fallback follows it.
			timer.cancel();

			if (updateMode == LocationUpdateMode.ONCE) {
				disconnectClient();
			}
		}
	};

	public static void cancelLocationClient(BaseLocationFragment fragment) {
		fragment.disconnectClient();
	}

	/**
	 * Example: with nothing stored, the default latitude and longitude string resources are parsed
	 * and reported with fromCache true.
	 */
	public final void applyCachedLocation() {
		if (getActivity() == null) {
			return;
		}

		Context context = getActivity();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String latitude = sharedPreferences.getString("cacheLatitude", context.getString(R.string.maps_default_latitude));
		String longitude = sharedPreferences.getString("cacheLongitude", context.getString(R.string.maps_default_longitude));
		Location lastLocation = new Location("cash");
		lastLocation.setLatitude(Double.parseDouble(latitude));
		lastLocation.setLongitude(Double.parseDouble(longitude));
		onLocationReceived(lastLocation, true);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (getActivity() == null) {
			return;
		}

		// Only fine location is checked before touching the fused API.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}

		Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		if (lastLocation != null) {
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			editor.putString("cacheLatitude", String.valueOf(lastLocation.getLatitude()));
			editor.putString("cacheLongitude", String.valueOf(lastLocation.getLongitude()));
			editor.commit();
			// The last known location is cached before this check, so a later fallback can use it.
			if (updateFromLast) {
				onLocationReceived(lastLocation, true);
			}
		}
		if (updateMode == LocationUpdateMode.ONLY_CACHE) {
			disconnectClient();
		} else {
			// High accuracy every 5 s at most, and only after moving at least 100 m.
			LocationRequest request = LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setFastestInterval(5 * 1000)
					.setInterval(5 * 1000)
					.setSmallestDisplacement(100f); // meters
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, locationListener);
		}
	}

	/**
	 * Nulling the field makes the next startLocationSearch build a new client.
	 */
	public final void disconnectClient() {
		w.W();

		// A client that is still connecting is disconnected too, so it cannot start updates later.
		if (apiClient != null) {
			apiClient.disconnect();
			apiClient = null;
		}
	}


	@Override
	public void onConnectionSuspended(int i) {
		// The reference is dropped without disconnecting, so the next search builds a new client.
		apiClient = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failed connection falls back to the stored location.
		applyCachedLocation();
	}
}
