/*
 * Stand-in for OverlayItem of the Google Maps v1 add-on, written for this project from its
 * callers; not the real library. One point with its title and snippet.
 */
package com.google.android.maps;

public class OverlayItem {

	final GeoPoint mPoint;
	final String mTitle;
	final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}
}
