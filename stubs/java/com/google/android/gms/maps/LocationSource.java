/*
 * Stand-in for LocationSource of the Google Maps Android API, written for this project from
 * its callers; not the real library.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
