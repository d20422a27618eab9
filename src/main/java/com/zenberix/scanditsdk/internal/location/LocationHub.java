/*
 * A lazily created shared instance that picks the most recent last-known fix among the enabled
 * location providers, compared by fix time.
 */
package com.zenberix.scanditsdk.internal.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHub {
	private static LocationHub sInstance = null;

	public static synchronized LocationHub getInstance() {
		if (sInstance == null) {
			sInstance = new LocationHub();
		}
		return sInstance;
	}

	/**
	 * The newest last known location of the enabled providers, or null when there is none or the
	 * app may not read the location.
	 */
	public Location getLastKnownLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		try {
			// getProviders(true) lists only enabled providers. A SecurityException from any of
			// them drops the fixes already found and returns null.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// Ties keep the earlier provider's fix.
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		return newest;
	}
}
