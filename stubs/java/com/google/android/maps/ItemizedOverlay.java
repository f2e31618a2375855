/*
 * Stand-in for ItemizedOverlay of the Google Maps v1 add-on, written for this project from its
 * callers; not the real library. It draws no markers; it holds the items that populate() reads
 * from the subclass and finds the item a tap lands on.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final List<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Sets the drawable's bounds so that its centre lies on the point it marks. */
	protected static Drawable boundCenter(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again from size() and createItem(int). */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		mLastFocusedIndex = lastFocusedIndex;
	}

	/** A tap on the point of an item focuses that item; a tap elsewhere is not handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		for (int i = 0; i < mItems.size(); i++) {
			GeoPoint point = mItems.get(i).mPoint;
			if (point.mLatitudeE6 == p.mLatitudeE6 && point.mLongitudeE6 == p.mLongitudeE6) {
				mLastFocusedIndex = i;
				return true;
			}
		}
		return false;
	}
}
