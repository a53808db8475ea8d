/*
 * Gives pages the device position through a callback. getCurrentPosition starts tracking with a
 * listener that forwards each fix or error to the calling page through the binder.
 * getLocationResponse wraps a Location as a code 1 response.
 */
package com.quadaza.mowbly.android.feature;

import android.location.Location;

import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.location.LocationTrackListener;
import com.quadaza.mowbly.android.service.LocationService;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;

/**
 * The device's position for pages.
 */
public class GeoLocationFeature extends BaseFeature {

	public static final String NAME = "geolocation";

	protected Logger logger = Logger.getLogger();

	public GeoLocationFeature() {
		super(NAME);
	}

	/**
	 * Answers the callback with the next position fix.
	 */
	@Method(args = {@Argument(name = "options", type = JsonObject.class)}, async = false, callback = true)
	public Response getCurrentPosition(final JsonObject options, final String callbackId) {
		// A new listener is built per call and holds that call's callbackId, so each request's
		// answers go back to its own JS callback.
		LocationService.getInstance(new LocationTrackListener() {
			@Override
			public void onLocationChanged(Location location) {
				((FeatureBinder) binder).onAsyncMethodResult(callbackId, getLocationResponse(location), getCallingPageName());
			}

			@Override
			public void onLocationError(String reason) {
				// Errors come back as code 0 with the reason text and no result.
				Response response = new Response();
				response.setCode(0);
				response.setError(reason);
				((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, getCallingPageName());
			}
		}).startLocationTracking();
		// Null because the answer is delivered later through onAsyncMethodResult, not as this
		// method's return value.
		return null;
	}

	/**
	 * Code 1 with the location as {latitude, longitude, provider, timestamp, ...}.
	 */
	public Response getLocationResponse(Location location) {
		Response response = new Response();
		response.setCode(1);
		// A fresh listener is created only to reach its JSON conversion.
		response.setResult(new LocationTrackListener().locationtoJson(location));
		return response;
	}
}
