package com.galmelia.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the newest fix the device already holds; it never asks for new fixes, so there is
 * nothing to start or stop.
 */
public class LocationUtils {

	private final LocationManager locationManager;

	public LocationUtils(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest last-known location over all providers, or null when there is none. A provider
	 * the app has no permission for is skipped, so without location permission this is null.
	 */
	public Location getLastLocation() {
		if (locationManager == null) {
			return null;
		}
		Location newest = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location;
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				continue;
			}
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
