/*
 * Stand-in for GoogleMap of the Google Maps Android API, written for this project from its
 * callers. It is not the real library and renders nothing: it keeps the markers, circles,
 * camera and marker listener that the app sets, so the app runs and a test can see and tap
 * what it placed.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final SupportMapFragment mFragment;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<CircleOptions> mCircles = new ArrayList<CircleOptions>();
	private CameraPosition mCameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
	private OnMarkerClickListener mOnMarkerClickListener;

	GoogleMap(SupportMapFragment fragment) {
		mFragment = fragment;
	}

	public void setMapType(int type) {
		// Nothing is drawn, so every map type looks the same.
	}

	public void setMyLocationEnabled(boolean enabled) {
		// No location layer is drawn by this stand-in.
	}

	public void setIndoorEnabled(boolean enabled) {
		// No indoor plans are drawn by this stand-in, so there is nothing to switch.
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.apply(mCameraPosition);
	}

	/** Nothing is animated here: the camera arrives at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void addCircle(CircleOptions options) {
		mCircles.add(options);
	}

	public void clear() {
		mMarkers.clear();
		mCircles.clear();
	}

	/** Maps through the current camera and the map view's present size. */
	public Projection getProjection() {
		View view = mFragment.getView();
		if (view == null) {
			return new Projection(mCameraPosition, 0, 0, 1f);
		}
		return new Projection(mCameraPosition, view.getWidth(), view.getHeight(),
				view.getResources().getDisplayMetrics().density);
	}

	// ---- for tests: see and tap what the app placed ----

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public List<CircleOptions> getCircles() {
		return new ArrayList<CircleOptions>(mCircles);
	}

	/**
	 * A user's tap on a marker that is on the map: hands it to the marker click listener and
	 * returns whether the listener consumed it.
	 */
	public boolean clickMarker(Marker marker) {
		if (!mMarkers.contains(marker)) {
			throw new IllegalArgumentException("marker is not on the map");
		}
		return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
	}
}
