/*
 * Converts background tasks to and from Gson JSON objects keyed by the property names declared on
 * BackgroundJSTask. serialize writes every field, encoding the level by its int value and the
 * script lists through the context. deserialize starts from the task that forName returns for the
 * stored name, then applies only the optional keys that are present, so a missing key leaves that
 * task's value untouched.
 */
package com.quadaza.mowbly.android.background;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BackgroundJSTaskAdapter implements JsonSerializer<BackgroundJSTask>,
		JsonDeserializer<BackgroundJSTask> {
	@Override
	public JsonElement serialize(BackgroundJSTask task, Type typeOfSrc,
			JsonSerializationContext context) {
		JsonObject json = new JsonObject();
		json.addProperty(BackgroundJSTask.PROPERTY_NAME, task.getName());
		json.addProperty(BackgroundJSTask.PROPERTY_INTERVAL, task.getInterval());
		json.addProperty(BackgroundJSTask.PROPERTY_LAST_EXECUTED,
				task.getLastExecutedAt());
		json.add(BackgroundJSTask.PROPERTY_SYSTEM_SCRIPTS,
				context.serialize(task.getSystemScripts()));
		json.add(BackgroundJSTask.PROPERTY_PACK_SCRIPTS,
				context.serialize(task.getPackScripts()));
		// The level enum is stored as its numeric value, and deserialize maps it back with
		// Level.fromInt.
		json.addProperty(BackgroundJSTask.PROPERTY_LEVEL,
				task.getLevel().value);
		json.addProperty(BackgroundJSTask.PROPERTY_RUN_IN_BACKGROUND,
				task.shouldRunOnlyInBackground());
		json.addProperty(BackgroundJSTask.PROPERTY_IS_LONG_RUNNING,
				task.isLongRunning());
		json.addProperty(BackgroundJSTask.PROPERTY_REQUEST_CODE,
				task.getRequestCode());
		return json;
	}

	@Override
	public BackgroundJSTask deserialize(JsonElement json, Type type,
			JsonDeserializationContext context) throws JsonParseException {
		JsonObject object = json.getAsJsonObject();
		// The name key is the only one read without a presence check; every other key only
		// overrides a field of the task that forName returns.
		BackgroundJSTask task = BackgroundJSTask.forName(object.get(
				BackgroundJSTask.PROPERTY_NAME).getAsString());
		JsonElement element = object.get(BackgroundJSTask.PROPERTY_INTERVAL);
		if (element != null) {
			task.setInterval(element.getAsInt());
		}
		element = object.get(BackgroundJSTask.PROPERTY_LAST_EXECUTED);
		if (element != null) {
			task.setLastExecutedAt(element.getAsLong());
		}
		element = object.get(BackgroundJSTask.PROPERTY_SYSTEM_SCRIPTS);
		if (element != null) {
			// Each array element is read as a string into a new list, which is then handed to the
			// setter.
			JsonArray array = element.getAsJsonArray();
			ArrayList<String> systemScripts = new ArrayList<String>();
			for (JsonElement scriptElement : array) {
				systemScripts.add(scriptElement.getAsString());
			}
			task.setSystemScripts(systemScripts);
		}
		element = object.get(BackgroundJSTask.PROPERTY_PACK_SCRIPTS);
		if (element != null) {
			JsonArray array = element.getAsJsonArray();
			// Same conversion as the system scripts: each element becomes a string in a new list.
			ArrayList<String> packScripts = new ArrayList<String>();
			for (JsonElement scriptElement : array) {
				packScripts.add(scriptElement.getAsString());
			}
			task.setPackScripts(packScripts);
		}
		element = object.get(BackgroundJSTask.PROPERTY_LEVEL);
		if (element != null) {
			task.setLevel(BackgroundJSTask.Level.fromInt(element.getAsInt()));
		}
		element = object.get(BackgroundJSTask.PROPERTY_RUN_IN_BACKGROUND);
		if (element != null) {
			task.setRunOnlyInBackground(element.getAsBoolean());
		}
		element = object.get(BackgroundJSTask.PROPERTY_IS_LONG_RUNNING);
		if (element != null) {
			task.setIsLongRunning(element.getAsBoolean());
		}
		return task;
	}
}
