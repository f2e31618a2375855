/*
 * Stand-in for Marker of the Google Maps Android API, written for this project from its
 * callers; not the real library. A marker keeps what its options gave it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;

	/** Made by the GoogleMap stand-in when a marker is added. */
	public Marker(MarkerOptions options) {
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mIcon = options.mIcon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** For tests: the icon the marker was added with. */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
