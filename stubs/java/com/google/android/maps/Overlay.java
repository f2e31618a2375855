/*
 * Stand-in for Overlay of the Google Maps v1 add-on, written for this project from its callers;
 * not the real library. A layer that a MapView draws over the map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** The plain layer draws nothing; subclasses draw their own. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
