// Stand-in for the Play services FusedLocationProviderApi: hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	/** The LocationManager listener registered for each fused listener. */
	private final Map<LocationListener, android.location.LocationListener> registered =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	/** The last known fix of the GPS provider, else of the network provider. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager lm = manager(client);
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/** GPS updates with the request's interval and smallest displacement, delivered on the main thread. */
	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		android.location.LocationListener wrapper = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		LocationManager lm = manager(client);
		android.location.LocationListener old = registered.put(listener, wrapper);
		if (old != null)
			lm.removeUpdates(old);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, request.smallestDisplacement, wrapper, Looper.getMainLooper());
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener wrapper = registered.remove(listener);
		if (wrapper != null)
			manager(client).removeUpdates(wrapper);
	}

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
