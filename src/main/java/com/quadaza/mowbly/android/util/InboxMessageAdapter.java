/*
 * Turns an InboxMessage into a flat JSON object; Gson uses it only for writing, not for reading.
 */
package com.quadaza.mowbly.android.util;

import com.quadaza.mowbly.android.push.InboxMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serialization adapter for InboxMessage objects.
 */

public class InboxMessageAdapter implements JsonSerializer<InboxMessage> {

	public JsonElement serialize(InboxMessage message, Type type, 
			JsonSerializationContext context) {
    	// Each field is written under a fixed short key, so anything reading this JSON must use
    	// the same keys. A null getter value becomes a JSON null.
    	JsonObject jsonObject = new JsonObject();
 		jsonObject.addProperty("a", message.getAction()); 
		jsonObject.addProperty("u", message.getAccountName());
		jsonObject.addProperty("p", message.getPackId());
		jsonObject.addProperty("s", message.getSpace());
		jsonObject.addProperty("d", message.getData());
		jsonObject.addProperty("t", message.getTitle());
		jsonObject.addProperty("m", message.getMessage());
		jsonObject.addProperty("id", message.getId());

		return jsonObject;
	}
}
