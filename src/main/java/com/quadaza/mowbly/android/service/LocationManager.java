package com.quadaza.mowbly.android.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.quadaza.mowbly.android.Mowbly;

/**
 * The last location known to the app: the last fix LocationService had, else the providers'
 * last known one.
 */
public class LocationManager {

	static Location lastLocation;

	@SuppressLint("MissingPermission")
	public static Location getLastKnownLocation() {
		if (lastLocation != null) {
			return lastLocation;
		}
		android.location.LocationManager manager = (android.location.LocationManager)
				Mowbly.applicationContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		} catch (SecurityException e) {
			// no permission: nothing is known
		}
		return null;
	}
}
