/*
 * Extends the base Gson setup with adapters for packs, inbox messages and user accounts.
 */
package com.quadaza.mowbly.android.util;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.accounts.UserAccountDeserializer;
import com.quadaza.mowbly.android.accounts.UserAccountSerializer;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.pack.Pack;
import com.google.gson.GsonBuilder;

public class EnterpriseGsonUtils extends GsonUtils {

	@Override
	protected GsonBuilder getGsonBuilder() {
		GsonBuilder builder = super.getGsonBuilder();
		builder.registerTypeAdapter(Pack.class, new PackAdapter());
		builder.registerTypeAdapter(InboxMessage.class, new InboxMessageAdapter());
		builder.registerTypeAdapter(UserAccount.class, new UserAccountSerializer());
		// Writing is registered for UserAccount but reading for Account, so accounts are
		// serialized as UserAccount and deserialized through the Account type.
		builder.registerTypeAdapter(Account.class, new UserAccountDeserializer());
		
		
		 return builder;
	}
}
