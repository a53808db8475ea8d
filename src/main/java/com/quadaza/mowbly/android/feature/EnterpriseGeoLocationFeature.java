/*
 * Adds tracking controls and a faster current-position lookup to the base geolocation feature. On
 * newer platforms, tracking starts only once fine-location permission is held; otherwise
 * permission is requested and the Response carries no code. getCurrentPosition answers from the
 * last known location when there is one. Otherwise it starts tracking with a GeoLocationListener,
 * which sends a position, an error or a timeout message through the binder's async result
 * callback.
 */
package com.quadaza.mowbly.android.feature;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.quadaza.mowbly.android.location.LocationTrackListener;
import com.quadaza.mowbly.android.service.LocationManager;
import com.quadaza.mowbly.android.service.LocationService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonObject;

public class EnterpriseGeoLocationFeature extends GeoLocationFeature{
	@Method(args = {}, async = true)
	public Response startLocationTracking(){
		Response response = new Response();
		final PageActivity activity = ((FeatureBinder)binder).getActivity();
		// From Lollipop on, a missing fine-location permission is requested with the page activity's
		// GEO_LOCATION_PERMISSION_CODE. In that case tracking is not started and no response code is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, EnterprisePageActivity.GEO_LOCATION_PERMISSION_CODE);
			} else {
				LocationService.getInstance().startLocationTracking();
				response.setCode(1);
			}
		} else {
			LocationService.getInstance().startLocationTracking();
			response.setCode(1);
		}
		return response;
	}
	
	@Method(args = {}, async = true)
	public Response stopLocationTracking(){
		// Stopping needs no permission check and always reports code 1.
		LocationService.getInstance().stopLocationTracking();
		Response response = new Response();
		response.setCode(1);
		return response;
	}

	@Override
	@Method(args = {@Argument(name = "options", type = JsonObject.class)}, async = false, callback = true)
	public Response getCurrentPosition(final JsonObject options, final String callbackId){
		// The timeout is in milliseconds as used by postDelayed: 60000 waits one minute unless
		// options.timeout overrides it, and options itself must not be null.
		int timeout = 60000;
		if (options.get("timeout") != null) {
			timeout = options.get("timeout").getAsInt();
		}
		
		Location location = LocationManager.getLastKnownLocation();
		// A cached fix goes through the callback at once and no tracking is started; the method
		// always returns null because results only travel through the callback.
		if (location != null) {
			final FeatureBinder featureBinder = ((FeatureBinder)binder);
			featureBinder.onAsyncMethodResult(callbackId, getLocationResponse(location), getCallingPageName());
		} else {
			LocationService.getInstance(new GeoLocationListener(callbackId, timeout)).startLocationTracking();
		}
		return null;
	}
	
	public class GeoLocationListener extends LocationTrackListener {
		private String callbackId;
		Handler serviceHandler;
		/**
		 * The timer is posted on construction and cancelled on a position or an error; if neither
		 * comes within the timeout, it reports Request timed out.
		 */
		private Timer timer = new Timer();
		public GeoLocationListener(String callbackId, int timeout){
			this.callbackId = callbackId;
			// The no-argument Handler binds to the Looper of the thread that builds the listener,
			// so the timeout runs on that thread.
			serviceHandler = new Handler();
			serviceHandler.postDelayed(timer, timeout);
		}

		@Override
		public void onLocationChanged(Location location) {
			logger.info("LocationManager", "Got the current position");
			final FeatureBinder featureBinder = ((FeatureBinder)binder);
			featureBinder.onAsyncMethodResult(callbackId, getLocationResponse(location), getCallingPageName());
			serviceHandler.removeCallbacks(timer);
		}

		@Override
		public void onLocationError(String reason) {
			logger.info("LocationManager", "Error getting current location. Reason " + reason );
			Response response = new Response();
			response.setCode(0);
			response.setError(reason);
			final FeatureBinder featureBinder = ((FeatureBinder)binder);
			featureBinder.onAsyncMethodResult(callbackId, response, getCallingPageName());
			serviceHandler.removeCallbacks(timer);
		}

		class Timer implements Runnable {
			@Override
			public void run() {
				Response response = new Response();
				response.setCode(0);
				response.setError("Request timed out");
				final FeatureBinder featureBinder = ((FeatureBinder)binder);
				featureBinder.onAsyncMethodResult(callbackId, response, getCallingPageName());
			}
		}
	}
}
