/*
 * Stand-in for LatLng of the Google Maps Android API, written for this project from its
 * callers; not the real library. A point in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
