/*
 * Stand-in for GeoPoint of the Google Maps v1 add-on (com.google.android.maps), written for this
 * project from its callers; not the real library. A point in millionths of a degree.
 */
package com.google.android.maps;

public class GeoPoint {

	final int mLatitudeE6;
	final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}
}
