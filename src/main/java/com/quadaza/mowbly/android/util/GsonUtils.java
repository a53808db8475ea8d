package com.quadaza.mowbly.android.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.quadaza.mowbly.android.background.BackgroundJSTask;
import com.quadaza.mowbly.android.background.BackgroundJSTaskAdapter;

/**
 * The app's Gson: subclasses add their type adapters to the builder.
 */
public class GsonUtils {

	private Gson gson;

	protected GsonBuilder getGsonBuilder() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(BackgroundJSTask.class, new BackgroundJSTaskAdapter());
		return builder;
	}

	public synchronized Gson getGson() {
		if (gson == null) {
			gson = getGsonBuilder().create();
		}
		return gson;
	}

	/**
	 * A database value (null, number, text or blob) as JSON; a blob becomes Base64 text.
	 */
	public JsonElement getJsonElement(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		}
		if (value instanceof byte[]) {
			return new JsonPrimitive(android.util.Base64.encodeToString((byte[]) value, android.util.Base64.NO_WRAP));
		}
		return new JsonPrimitive(value.toString());
	}
}
