/*
 * Acts as the entry point for push messages: incoming messages are stored in the inbox and handed
 * to one optional listener, outgoing messages are stored in the outbox and sent at once, and
 * acknowledgements delete inbox rows before reporting to the server. It owns the database helper
 * and the sync manager, and registers itself for account events so that deleting an account purges
 * that account's stored messages.
 */
package com.quadaza.mowbly.android.push;

import android.content.Context;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.AccountActivityListener;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.log.Logger;

import java.util.List;

public class PushNotificationManager implements AccountActivityListener {

	protected static final Logger logger = Logger.getLogger();
	protected static final String TAG = "PushNotificationManager";

	private PushNotificationDatabaseHelper dbHelper;
	private PushNotificationSyncManager syncManager;	
	private PushNotificationListener listener;
	
	public PushNotificationManager(Context context) {
		dbHelper = new PushNotificationDatabaseHelper(context);
		// Must come after the database helper is created, since the sync manager's constructor
		// reads it through getDatabaseHelper.
		syncManager = new PushNotificationSyncManager(this);
		
		EnterpriseMowbly.getUserAccountManager().attachListener(this);
	}
	
	public PushNotificationDatabaseHelper getDatabaseHelper() {
		return dbHelper;
	}
	
	public void setPushNotificationListener(PushNotificationListener listener) {
		this.listener = listener;
	}
	
	public void onReceive(InboxMessage message) {
		/*
		 * Insert the Inbox Message into Local Database
		 */
		dbHelper.insert(message);

		/*
		 * Notify the Listeners
		 */
		PushNotificationListener listener = this.listener;
		// The field is copied to a local first, so a listener cleared between the check and the
		// call cannot cause a null dereference.
		if(listener != null)
			listener.onReceive(message);
	}
	
	public void onReceive(List<InboxMessage> messages) {
		for(InboxMessage message : messages)
			onReceive(message);
	}
	
	public List<InboxMessage> getInboxMessages(String username) {
		return dbHelper.getInboxMessages(username);
	}
	
	public void push(OutboxMessage message) {
		dbHelper.insert(message);
		// Sends synchronously on the caller's thread; if the send fails, the message stays pending
		// in the outbox.
		syncManager.syncOutboxMessages();
 	}
	
	public void acknowledgeInboxMessages(long[] ids) {
		/*
		 * Remove the Notifications from Inbox
		 */
		dbHelper.deleteInboxMessages(ids);
		syncManager.syncInboxMessages();
	}

	public void sync() {
		syncManager.sync();
	}
	
	@Override
	public void onAccountDeleted(UserAccount account, boolean unauthorized) {
		dbHelper.onAccountDeleted(account);
	}

	@Override
	public void onAccountAdded(UserAccount account) {}

	@Override
	public void onAccountUpdated(UserAccount account) {}

	@Override
	public void onSetActiveAccount(UserAccount oldAccount, UserAccount newAccount) {}

	@Override
	public void onClearActiveAccount(UserAccount oldAccount) {}

	@Override
	public void onClearAccountData(UserAccount oldAccount) {}
}
