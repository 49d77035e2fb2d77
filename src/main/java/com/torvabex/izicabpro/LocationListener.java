package com.torvabex.izicabpro;

import android.location.Location;

/**
 * Passes each fix of the android LocationManager to the activity. The status and provider
 * callbacks do nothing; they are written out for devices older than Android 11, where they are
 * abstract.
 */
public class LocationListener implements android.location.LocationListener {

	private IzicabActivity activity;

	public LocationListener(IzicabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLocationChanged(Location location) {
		activity.setLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

}
