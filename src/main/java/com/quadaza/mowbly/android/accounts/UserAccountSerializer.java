/*
 * Flattens a UserAccount into one JSON object. The meta and profile records go in as JSON strings
 * rather than nested objects, while customProperties and roles are nested values. The password
 * written is getPassword's decrypted result, which UserAccountDeserializer encrypts again on load.
 */
package com.quadaza.mowbly.android.accounts;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UserAccountSerializer implements JsonSerializer<UserAccount> {

	@Override
	public JsonElement serialize(UserAccount account, Type type, JsonSerializationContext context) {
		JsonObject jsonAccount = new JsonObject();
		jsonAccount.addProperty("username", account.getUsername());
		jsonAccount.addProperty("systemRole", account.getSystemRole() );
		jsonAccount.addProperty("fname", account.getFirstName());
		jsonAccount.addProperty("lname", account.getLastName());
		// Each value is itself a Gson string of the record, or "null" when the record is missing.
		jsonAccount.addProperty("userMeta", account.getUserMetaString());
		jsonAccount.addProperty("userProfile", account.getUserProfileString());
		// A null customProperties is added as JSON null.
		jsonAccount.add("customProperties", account.getCustomProperties());
		jsonAccount.addProperty("deletedOn", account.getDeletedOn());
		jsonAccount.addProperty("password", account.getPassword());
		jsonAccount.add("roles", context.serialize(account.getRoles()));
		
		return jsonAccount;
	}
}
