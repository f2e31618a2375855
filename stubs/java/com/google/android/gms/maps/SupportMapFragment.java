/*
 * Stand-in for the map fragment of the Google Maps Android API (com.google.android.gms.maps),
 * written for this project from its callers. It is not the real library: it draws no map,
 * only a plain grey pane, and keeps what the app places on the map in a GoogleMap stand-in.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.LTGRAY);
		return view;
	}

	/**
	 * Null until the fragment's view exists; from then on the same map for the life of this
	 * fragment, so a retained fragment keeps its markers across a new view.
	 */
	public GoogleMap getMap() {
		if (getView() == null) {
			return null;
		}
		if (mMap == null) {
			mMap = new GoogleMap(this);
		}
		return mMap;
	}
}
