/*
 * Keeps GPS updates running for the life of the service and saves each fix's latitude, longitude
 * and altitude as floats under Lat, Lon and Alt in the private Rref preferences. onCreate seeds
 * these values from the last known GPS fix and then registers this object as the listener;
 * onDestroy unregisters it. A static flag, read through getRunstate, tells whether a start call
 * has arrived since the service was created.
 */
package com.co.aldefen.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.maps.GeoPoint;

public class LocationService extends Service implements Runnable,
		LocationListener {
	Location mLocation;
	GeoPoint geoPoint;
	private static boolean mRunning;
	LocationManager locationManager;
	/**
	 * Requested spacing: 300000 ms between updates and at least 5 m of movement.
	 */
	int minTime = 1000 * 60 * 5;
	float minDistance = 5; // 5m

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("Location Service", "Service Created.");
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Any exception from these provider calls is logged and swallowed, and the service keeps
		// running without updates.
		try {
			Location location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				onLocationChanged(location);
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					minTime, minDistance, this);
		} catch (Exception ex_) {
			Log.e("CameraEx", "onResume:" + ex_.getMessage());
		}
		// Cleared after setup; only onStart sets it to true.
		mRunning = false;

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("Location Service", "Service onStart id=" + startId);
		if (mRunning == false) {
			mRunning = true;
		}
	}

	@Override
	public void onDestroy() {
		Log.i("Location Service", "Service Stop.");
		locationManager.removeUpdates(this);
		mRunning = false;
		super.onDestroy();

	}

	public void run() {
		Log.i("Location Service", "Service run");

	}

	public void onLocationChanged(Location location) {
		Log.i("Location Service", "Service onLocationChanged");
		mLocation = location;

		SharedPreferences pref = getSharedPreferences("Rref",
				Context.MODE_PRIVATE);
		Editor e = pref.edit();
		e.putFloat("Lat", (float) location.getLatitude());
		e.putFloat("Lon", (float) location.getLongitude());
		e.putFloat("Alt", (float) location.getAltitude());
		// commit writes the three values synchronously, as one edit.
		e.commit();

	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public static boolean getRunstate() {
		return mRunning;
	}

}
