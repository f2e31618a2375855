/*
 * Stand-in for Projection of the Google Maps Android API, written for this project from its
 * callers; not the real library. A plain Web-Mercator mapping: the camera target sits at the
 * centre of the map view, and the whole world is 256 dp wide at zoom 0, doubling per zoom level.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {

	private static final double WORLD_SIZE_DP = 256;

	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;
	private final double mWorldSize;

	Projection(CameraPosition camera, int width, int height, float density) {
		mCamera = camera;
		mWidth = width;
		mHeight = height;
		mWorldSize = WORLD_SIZE_DP * density * Math.pow(2, camera.zoom);
	}

	public Point toScreenLocation(LatLng location) {
		double dx = (worldX(location) - worldX(mCamera.target)) * mWorldSize;
		// Go the short way round the date line.
		if (dx > mWorldSize / 2) {
			dx -= mWorldSize;
		} else if (dx < -mWorldSize / 2) {
			dx += mWorldSize;
		}
		double dy = (worldY(location) - worldY(mCamera.target)) * mWorldSize;
		return new Point((int) Math.round(mWidth / 2.0 + dx), (int) Math.round(mHeight / 2.0 + dy));
	}

	/** 0 at longitude -180, 1 at +180. */
	private static double worldX(LatLng p) {
		return (p.longitude + 180) / 360;
	}

	/** 0 at the top of the Mercator square, 1 at its bottom. */
	private static double worldY(LatLng p) {
		double sin = Math.sin(Math.toRadians(p.latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
