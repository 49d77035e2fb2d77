package com.torvabex.util;

import android.content.Context;
import android.location.Location;

import com.torvabex.izicabpro.IzicabActivity;

/**
 * Gives the last fix known to IzicabActivity. Latitude and longitude are 0.0 while there is none.
 */
public class GPSTracker {

	private static GPSTracker instance;
	private IzicabActivity activity;

	/**
	 * context must be the IzicabActivity.
	 */
	public static GPSTracker getInstance(Context context) {
		if (instance == null) {
			instance = new GPSTracker();
		}
		instance.activity = (IzicabActivity) context;
		return instance;
	}

	public double getLatitude() {
		Location location = activity.getLocation();
		return location == null ? 0.0 : location.getLatitude();
	}

	public double getLongitude() {
		Location location = activity.getLocation();
		return location == null ? 0.0 : location.getLongitude();
	}

}
