/*
 * Runs a short location lookup each time the service is started. It first publishes the best
 * last-known fix from GPS and network, then listens to whichever of those providers are enabled
 * and writes each accepted fix into ApplicationData as float longitude, latitude and altitude. The
 * service stops itself when the last-known fix is under a minute old, after two accepted fresh
 * updates, or once the one-second tick counter passes fifteen seconds. isBetterLocation judges
 * both the last-known pick and live updates, and stop() removes the timer and listeners before
 * every new run and on destroy.
 */
package com.co.aldefen.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.co.aldefen.sococa.ApplicationData;

public class CurrentLocationService extends Service implements
		GpsStatus.Listener {

	public static final String TAG = CurrentLocationService.class
			.getSimpleName();
	/**
	 * Window of 60000 ms, used for the freshness check on the last-known fix and by
	 * isBetterLocation to decide whether a fix is significantly newer or older.
	 */
	private long mSignificantlyNewer = 1 * 60 * 1000; // 1 minute
	/**
	 * A value of zero or less turns the count limit in updateLocation off.
	 */
	private int mUpdateLimit = 2; // fresh updates before the service stops
	private int mUpdateCount = 0; // fresh updates received so far
	private LocationManager mLocationManager;
	private LocationListener mGpsLocationListener;
	private LocationListener mNetworkLocationListener;
	private Location mCurrentLocation;
	private String[] mProviders;
	/**
	 * Ticks add mInterval to mTime until mTime exceeds this value. Starting from 0, tick 17 sees
	 * 16000 > 15000 and stops the service, which is about 16 seconds after start with no delay.
	 */
	private final long mTimeout = 15 * 1000; // 15 sec
	private final long mInterval = 1000; // 1 sec
	private final long mDelay = 0 * 1000; // no delay
	/**
	 * Elapsed milliseconds as counted by timer ticks. It is reset to 0 on each start and only
	 * changed on the Handler's thread.
	 */
	private long mTime;
	private java.util.Timer mLocationTimer;

	public CurrentLocationService() {
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtain a reference to the system LocationManager
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Registered once per service lifetime and paired with the removal in onDestroy.
		mLocationManager.addGpsStatusListener(this);

		// Providers to query
		mProviders = new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER };
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Flush an old call
		stop();

		// With no LocationManager nothing can be requested; START_STICKY still asks the system to
		// recreate the service if it is killed.
		if (mLocationManager == null) {
			return Service.START_STICKY;
		}

		// Check above providers that they are enabled
		boolean isGpsEnabled = mLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = mLocationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// With neither provider enabled, this returns without scheduling the timeout or stopping
		// the service.
		if (!isGpsEnabled && !isNetworkEnabled) {
			return Service.START_STICKY;
		}

		// Clearing the current fix lets isBetterLocation accept any first fix, and the
		// fresh-update count starts over for this run.
		mCurrentLocation = null;
		mUpdateCount = 0;
		boolean success = false;

		// Show last known location, if one is available.
		if (!success) {
			Location lastKnownLocation = getLastKnownLocation(mProviders);
			if (lastKnownLocation != null) {
				success = true;
				// Flagged as last-known, so it is published but does not count toward
				// mUpdateLimit.
				updateLocation(lastKnownLocation, true);

				// Got something, so stop early if that is fresh enough
				long now = new java.util.Date().getTime();
				long delta = now - lastKnownLocation.getTime();
				// Example: a fix taken 40 s ago gives a delta of 40000, which is under 60000, so
				// the service asks to stop.
				if (delta < mSignificantlyNewer) {
					stopSelf();
				}
			}
		}

		mTime = 0;

		// The Handler is bound to the thread running onStartCommand, so ticks from the Timer's
		// daemon thread are posted there and mTime is only touched on that thread.
		final android.os.Handler handler = new android.os.Handler();
		mLocationTimer = new java.util.Timer(true);
		mLocationTimer.scheduleAtFixedRate(new java.util.TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The check comes before the increment, so the tick that first finds mTime
						// above the timeout stops the service without adding to it.
						if (mTime > mTimeout) {
							stopSelf();
							return;
						}
						mTime += mInterval;
					}
				});
			}
		}, mDelay, mInterval);
		// Try to get fresh location
		int minTime = 3000; // 3 sec
		// Zero metres means updates are spaced only by the 3 s minTime request.
		int minDistance = 0; // meters
		if (isGpsEnabled) {
			mGpsLocationListener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					// Have a second location, so check against first
					if (isBetterLocation(mCurrentLocation, location)) {
						updateLocation(location, false);
					}
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}
			};
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, minTime, minDistance,
					mGpsLocationListener);
		}
		if (isNetworkEnabled) {
			mNetworkLocationListener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					// Have a second location, so check against first
					if (isBetterLocation(mCurrentLocation, location)) {
						updateLocation(location, false);
					}
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}
			};
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, minTime, minDistance,
					mNetworkLocationListener);
		}

		return Service.START_STICKY;
	}

	private void updateLocation(Location location, boolean lastKnown) {
		// Only fresh updates count toward the limit.
		if (!lastKnown && mUpdateLimit > 0) {
			mUpdateCount++;
			// Example: the second accepted fresh fix makes the count 2, which reaches the limit of
			// 2, so stopSelf is requested. The method still goes on to store this fix.
			if (mUpdateCount >= mUpdateLimit) {
				stopSelf();
			}
		}
		mCurrentLocation = location;

		ApplicationData appData = ApplicationData
				.getInstance(getApplicationContext());
		// Casting double coordinates to float reduces their precision.
		appData.setCurrentLocationLongitude((float) location.getLongitude());
		appData.setCurrentLocationLatitude((float) location.getLatitude());
		appData.setCurrentLocationAltitude((float) location.getAltitude());
	}

	private Location getLastKnownLocation(String[] providers)
			throws IllegalArgumentException {
		Location result = null;
		if (mLocationManager == null || providers == null) {
			return result;
		}

		if (providers != null) {
			for (String provider : providers) {
				if (provider != null) {
					boolean isProviderEnabled = mLocationManager
							.isProviderEnabled(provider);
					if (isProviderEnabled) {
						Location location = mLocationManager
								.getLastKnownLocation(provider);

						// Providers are compared in array order, GPS then network, so network
						// replaces a GPS fix only when isBetterLocation prefers it. A null
						// last-known fix is never better, so it is skipped.
						if (isBetterLocation(result, location)) {
							result = location;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks run top to bottom and the first match decides. Example: current fix at 20 m accuracy,
	 * new fix 5 s later at 50 m from the same provider: the time gap is within ±60000 and the
	 * accuracy difference of 30 is not below 0, but the new fix is newer, the difference is at
	 * most 200 and the provider is the same, so it is accepted. The accuracy difference is
	 * truncated to int, so -0.5 becomes 0 and counts as equal.
	 */
	private boolean isBetterLocation(Location currentLocation,
			Location newLocation) {
		boolean result = false;

		if (newLocation == null) {
			;
		} else if (currentLocation == null) {
			// A new location is always better than no location
			result = true;

		} else if ((newLocation.getTime() - currentLocation.getTime()) > mSignificantlyNewer) {
			// A significantly newer location is better
			result = true;

		} else if ((newLocation.getTime() - currentLocation.getTime()) < -mSignificantlyNewer) {
			// A significantly older location is worse

		} else if (((int) (newLocation.getAccuracy() - currentLocation
				.getAccuracy())) < 0) {
			// A more accurate location is better
			result = true;

		} else if ((newLocation.getTime() - currentLocation.getTime()) > 0
				&& ((int) (newLocation.getAccuracy() - currentLocation
						.getAccuracy())) <= 0) {
			// A newer location with the same accuracy is better
			result = true;

		} else if ((newLocation.getTime() - currentLocation.getTime()) > 0
				&& ((int) (newLocation.getAccuracy() - currentLocation
						.getAccuracy())) <= 200
				&& isSameProvider(newLocation.getProvider(),
						currentLocation.getProvider())) {
			// A less accurate location from the same provider is better
			result = true;
		}

		return result;
	}

	/**
	 * Null-tolerant equality; two null providers count as the same.
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Fields are nulled after removal, so repeated calls do nothing more.
	 */
	private void stop() {
		if (mLocationManager == null) {
			return;
		}

		if (mLocationTimer != null) {
			mLocationTimer.cancel();
			// cancel stops further ticks; purge drops the cancelled tasks from the timer's queue.
			mLocationTimer.purge();
			mLocationTimer = null;
		}
		if (mNetworkLocationListener != null) {
			mLocationManager.removeUpdates(mNetworkLocationListener);
			mNetworkLocationListener = null;
		}
		if (mGpsLocationListener != null) {
			mLocationManager.removeUpdates(mGpsLocationListener);
			mGpsLocationListener = null;
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Events not listed below are logged with an empty label.
		String str = "";
		if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
			str = "FIRST FIX";
		} else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			str = "SATELLITE STATUS";
		} else if (event == GpsStatus.GPS_EVENT_STARTED) {
			str = "STARTED";
		} else if (event == GpsStatus.GPS_EVENT_STOPPED) {
			str = "STOPPED";
		}
		Log.d(TAG, "GPS Status:" + str);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		stop();
		// Undoes the registration made in onCreate; the timer and listeners were already removed
		// by stop().
		mLocationManager.removeGpsStatusListener(this);
	}
}
