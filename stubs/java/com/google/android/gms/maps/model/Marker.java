// Stand-in for the maps library's Marker: position, title and icon of a marker on an in-memory map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> owner;
	private LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	/** Made by GoogleMap.addMarker; owner is the map's marker list. */
	public Marker(MarkerOptions options, List<Marker> owner) {
		this.owner = owner;
		this.position = options.position;
		this.title = options.title;
		this.icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void remove() {
		owner.remove(this);
	}

	public void showInfoWindow() {
	}

	public void hideInfoWindow() {
	}
}
