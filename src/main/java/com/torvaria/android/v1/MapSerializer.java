package com.torvaria.android.v1;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Serializes the additional registration parameters as JSON with sorted keys, so the same
 * parameters always give the same text (and hash).
 */
final class MapSerializer {

	private MapSerializer() {
	}

	static String serializeMap(final Map<String, Object> map) {
		return new JSONObject(new TreeMap<String, Object>(map)).toString();
	}
}
