/*
 * Stand-in for CameraUpdate of the Google Maps Android API, written for this project from its
 * callers; not the real library. An update turns the present camera into the next one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	CameraUpdate() {
	}

	abstract CameraPosition apply(CameraPosition current);
}
