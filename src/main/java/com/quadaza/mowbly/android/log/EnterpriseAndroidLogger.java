/*
 * Adds the active account's username and the current page's space and pack to each log call, then
 * hands the resulting event to the base logger.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.log.EnterpriseLogEvent;
import com.quadaza.mowbly.log.Level;

public class EnterpriseAndroidLogger extends AndroidLogger{

	protected EnterpriseAndroidLogger(String name) {
		super(name);
	}
	
	@Override
	public void log(String type, Level level, String message) {
		// A null message becomes an empty string, so the event is always built with non-null text.
		message = (message == null) ? "" : message;
		EnterpriseLogEvent event = new EnterpriseLogEvent(name, type, level, message);
		Account account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		// The page must be an EnterprisePage or null, otherwise this cast throws.
		EnterprisePage page = (EnterprisePage) EnterpriseMowbly.getFeatureBinder().getPage();
		String username =	(account != null) ? account.getUsername() : null;
		String space =		(page != null) ? page.getSpace() : null;
		// With no page, pack falls back to EnterpriseMowbly.SystemName while space stays null.
		String pack =		(page != null) ? page.getPackName() : EnterpriseMowbly.SystemName; 
		event.setUsername(username);
		event.setSpace(space);
		event.setPack(pack);
		super.log(event);
	}

}
