// Stand-in for the Play services LocationRequest: interval, displacement and priority of location updates.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval;
	float smallestDisplacement;
	private long fastestInterval;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public LocationRequest setInterval(long millis) {
		// No check here, while the library throws IllegalArgumentException for a negative
		// interval.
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

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
