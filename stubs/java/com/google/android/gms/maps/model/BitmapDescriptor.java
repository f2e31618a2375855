/*
 * Stand-in for BitmapDescriptor of the Google Maps Android API, written for this project from
 * its callers; not the real library. It holds the marker image as given.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap mBitmap;

	BitmapDescriptor(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/** For tests: the image the descriptor was made from. */
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
