/*
 * Registers with the system location manager for GPS and network updates and passes each fix or
 * failure to the LocationTrackListeners attached to it. getInstance() keeps one long-lived
 * tracker. getInstance(listener) makes a fresh one-shot tracker on each call, which unregisters
 * after its first fix or error. Each fix is also saved for LocationManager.getLastKnownLocation.
 */
package com.quadaza.mowbly.android.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.event.EventListener;
import com.quadaza.mowbly.android.event.EventListenerAttachable;
import com.quadaza.mowbly.android.location.LocationTrackListener;

/**
 * Tracks the device's location through the GPS and network providers and hands each fix, or the
 * failure to get one, to its listeners. The shared instance sends them to the active page; one
 * made for a single listener stops after the first fix or error.
 */
public class LocationService extends EventListenerAttachable implements LocationListener {

	private static LocationService instance;

	/**
	 * True only for the per-listener instances; the shared one keeps tracking until
	 * stopLocationTracking is called.
	 */
	private final boolean singleShot;

	private LocationService(LocationTrackListener listener, boolean singleShot) {
		this.singleShot = singleShot;
		attachListener(listener);
	}

	/**
	 * Synchronized so threads calling at once get the same instance.
	 */
	public static synchronized LocationService getInstance() {
		if (instance == null) {
			instance = new LocationService(new LocationTrackListener(), false);
		}
		return instance;
	}

	public static LocationService getInstance(LocationTrackListener listener) {
		return new LocationService(listener, true);
	}

	private android.location.LocationManager getManager() {
		return (android.location.LocationManager) Mowbly.applicationContext.getSystemService(Context.LOCATION_SERVICE);
	}

	@SuppressLint("MissingPermission")
	public void startLocationTracking() {
		android.location.LocationManager manager = getManager();
		boolean started = false;
		try {
			// Each enabled provider is requested, so fixes from both arrive and every one is
			// passed on; a minimum time and distance of 0 asks for every update.
			for (String provider : new String[] {android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
				if (manager.isProviderEnabled(provider)) {
					// The main looper delivers callbacks on the main thread, whatever thread
					// started tracking.
					manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
					started = true;
				}
			}
		} catch (SecurityException e) {
			// Error texts reach listeners exactly as written, single quotes included.
			notifyError("'Location permission not granted'");
			return;
		}
		// started stays false only when neither provider is enabled.
		if (!started) {
			notifyError("'No location provider is enabled'");
		}
	}

	public void stopLocationTracking() {
		// Removes this listener from both providers in one call.
		getManager().removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		LocationManager.lastLocation = location;
		// The loop runs over a copy so a listener may detach itself during the callback; each
		// attached listener must be a LocationTrackListener or the cast fails.
		for (EventListener listener : new java.util.ArrayList<EventListener>(listeners)) {
			((LocationTrackListener) listener).onLocationChanged(location);
		}
		if (singleShot) {
			stopLocationTracking();
		}
	}

	private void notifyError(String error) {
		for (EventListener listener : new java.util.ArrayList<EventListener>(listeners)) {
			((LocationTrackListener) listener).onLocationError(error);
		}
		if (singleShot) {
			stopLocationTracking();
		}
	}

	/**
	 * Provider changes are ignored; tracking does not restart when a provider is switched back on.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
