/*
 * Stand-in for BalloonItemizedOverlay of the android-mapviewballoons library, written for this
 * project from its callers; not the real library. It shows no balloon, so none is hidden and
 * none is tapped; the items and taps are handled by the ItemizedOverlay stand-in.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
	}

	public void setBalloonBottomOffset(int pixels) {
	}

	protected void hideAllBalloons() {
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}
}
