/*
 * Stand-in for CircleOptions of the Google Maps Android API, written for this project from its
 * callers; not the real library. The GoogleMap stand-in keeps the options of each circle added.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

	private LatLng mCenter;
	private double mRadius;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	/** In metres. */
	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	// Nothing is drawn by this stand-in, so the circle's colours and line width are not kept.

	public CircleOptions fillColor(int color) {
		return this;
	}

	public CircleOptions strokeColor(int color) {
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		return this;
	}

	// ---- for tests ----

	public LatLng getCenter() {
		return mCenter;
	}

	public double getRadius() {
		return mRadius;
	}
}
