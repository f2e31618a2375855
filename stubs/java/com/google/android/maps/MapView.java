/*
 * Stand-in for MapView of the Google Maps v1 add-on, written for this project from its callers;
 * not the real library. It draws no map, only the overlays it holds.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();

	public MapView(Context context) {
		super(context);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
