// Stand-in for Google Maps v2's Marker.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private boolean infoWindowShown;

	public Marker(LatLng position, String title) {
		this.position = position;
		this.title = title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Only sets a flag; Google Maps shows one info window at a time.
	 */
	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
