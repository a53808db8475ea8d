/*
 * Rebuilds an account from the JSON that UserAccountSerializer writes, restoring only username,
 * password and deletedOn. The stored password is the decrypted value, so passing true makes the
 * constructor encrypt it again; a missing deletedOn leaves 0.
 */
package com.quadaza.mowbly.android.accounts;

import com.quadaza.mowbly.accounts.Account;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UserAccountDeserializer  implements JsonDeserializer<Account> {
	public Account deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
	JsonObject jo = je.getAsJsonObject();
	UserAccount userAct = new UserAccount(jo.get("username").getAsString(), 
							jo.get("password").getAsString(),
							true);
	if(jo.get("deletedOn")!=null) {
	userAct.setDeletedOn(jo.get("deletedOn").getAsLong());
	}
	return userAct;
	}
}
