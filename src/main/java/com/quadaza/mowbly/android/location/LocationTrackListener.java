package com.quadaza.mowbly.android.location;

import android.location.Location;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.event.EventListener;
import com.google.gson.JsonObject;

/**
 * Location tracking listener.
 * 
 * This listener passes location change events to the page being tracked through 
 * <b>__mowbly__._onLocationChange()</b> with parameter: <br/>
 * <ul>
 *  <li>location Mowbly.location></li> 
 * </ul>
 * 
 * This listener passes location error events to the page being tracked through 
 * <b>__mowbly__._onLocationError()</b> with parameter: <br/>
 * <ul>
 *  <li>error</li> 
 * </ul>
 * 
 */
public class LocationTrackListener implements EventListener{

	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String PROVIDER = "provider";
	private static final String TIMESTAMP = "timestamp";
	private static final String SPEED = "speed";
	private static final String ACCURACY = "accuracy";
	private static final String ALTITUDE = "altitude";
	private static final String BEARING = "bearing";
	
	/**
	 * Drops the update when no fragment is active. The JSON object is spliced into the script as
	 * its string form.
	 */
	public void onLocationChanged(Location location) {
		if(Mowbly.getPageActivity().getActiveFragment() != null) {
			Mowbly.getPageActivity().getActiveFragment().getPageView().loadJavascript("__mowbly__._onLocationChange(" + locationtoJson(location) + ")");
		}
	}

	/**
	 * e is inserted into the script verbatim, so it must already be a valid JavaScript expression,
	 * such as a quoted string.
	 */
	public void onLocationError(String e) {
		if(Mowbly.getPageActivity().getActiveFragment() != null) {
			Mowbly.getPageActivity().getActiveFragment().getPageView().loadJavascript("__mowbly__._onLocationError(" + e + ")");	
		}
	}


	/**
	 * Converts location object to JSON object to be passed to JS Layer
	 * 
	 * @param location Location object
	 * @return json object
	 */
	public JsonObject locationtoJson(Location location) {
		// location must be non-null. Speed, accuracy, altitude and bearing appear only when the
		// fix reports them, so the page must treat them as optional.
		JsonObject json = new JsonObject();
		json.addProperty(LATITUDE, location.getLatitude());
		json.addProperty(LONGITUDE, location.getLongitude());
		json.addProperty(PROVIDER, location.getProvider());
		json.addProperty(TIMESTAMP, location.getTime());
		if(location.hasSpeed()) {
			json.addProperty(SPEED,location.getSpeed());
		}
		if(location.hasAccuracy()) {
			json.addProperty(ACCURACY, location.getAccuracy());
		}
		if(location.hasAltitude()) {
			json.addProperty(ALTITUDE, location.getAltitude());
		}
		if(location.hasBearing()) {
			json.addProperty(BEARING, location.getBearing());
		}
		return json;
	}

}
