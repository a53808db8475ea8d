/*
 * Exchanges stored push messages with the server for each account the account manager returns.
 * Every operation takes the same lock, so only one exchange runs at a time. A network IOException
 * for one account is logged, the loop moves on, and that account's rows stay unchanged for the
 * next attempt. Acknowledged inbox rows are marked, sent outbox rows are deleted, and fetched
 * messages go through the manager so they are stored and passed to its listener.
 */
package com.quadaza.mowbly.android.push;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.log.Logger;

import java.io.IOException;
import java.util.List;

public class PushNotificationSyncManager {

	protected static final Logger logger = Logger.getLogger();
	protected static final String TAG = "PushNotificationSyncManager";

	private PushNotificationDatabaseHelper dbHelper;
	private PushNotificationManager manager;
	private Object lock = new Object();
	
	public PushNotificationSyncManager(PushNotificationManager manager) {
		this.manager = manager;
		this.dbHelper = manager.getDatabaseHelper(); 
	}

	
	public void syncInboxMessages() {
		synchronized (lock) {
			ApiService service = EnterpriseMowbly.getApiService();

			/*
			 * Retrieve Accounts
			 */
			List<UserAccount> accounts = EnterpriseMowbly.getUserAccountManager().getAccounts();
			if(accounts == null || accounts.size() == 0)
				return;

			for(UserAccount account : accounts) {
				List<InboxMessage> messages = dbHelper.getUnAcknowledgedInboxMessages(account.getUsername());

				if(messages != null && messages.size() != 0) {
					try {
						service.sendAccountInboxMessagesAcknowledgement(account, messages);
						// Marked only after the server call returns, so a failed send keeps the
						// rows at received status and they are retried.
						dbHelper.markInboxMessagesAsDeviceAcknowledged(messages);
					} catch(IOException ioe) {
						logger.warn(TAG, "Could not sync " + account + " inbox messages; Reason - " + ioe.getMessage());
					}	
				}
			}
		}
	}
	
	public void syncOutboxMessages() {
		synchronized (lock) {
			ApiService service = EnterpriseMowbly.getApiService();

			/*
			 * Retrieve Accounts
			 */
			List<UserAccount> accounts = EnterpriseMowbly.getUserAccountManager().getAccounts();
			if(accounts == null || accounts.size() == 0)
				return;

			for(UserAccount account : accounts) {
				List<OutboxMessage> messages = dbHelper.getUnsyncedOutboxMessages(account.getUsername());

				if(messages != null && messages.size() != 0) {
					try {
						service.syncAccountOutboxMessages(account, messages);
						// Sent rows are deleted rather than marked, which keeps them out of later
						// syncs.
						dbHelper.deleteOutboxMessages(messages);
					} catch(IOException ioe) {
						logger.warn(TAG, "Could not sync outbox messages; Reason - " + ioe.getMessage());
					}	
				}
			}
		}
	}
	
	public void fetchInboxMessages() {
		synchronized (lock) {
			ApiService service = EnterpriseMowbly.getApiService();

			/*
			 * Retrieve Accounts
			 */
			List<UserAccount> accounts = EnterpriseMowbly.getUserAccountManager().getAccounts();
			if(accounts == null || accounts.size() == 0)
				return;

			for(UserAccount account : accounts) {
				try {
					List<InboxMessage> messages = service.getAccountNotifications(account);

					if(messages != null && messages.size() != 0) {
						// Runs under the lock, so the manager's listener is also called while the
						// lock is held.
						manager.onReceive(messages);
					}
				} catch(IOException ioe) {
					logger.warn(TAG, "Could not fetch inbox messages; Reason - " + ioe.getMessage());
				}
			}
		}
	}
	

	/**
	 * Acknowledges pending inbox rows, sends the outbox, fetches new messages, then acknowledges
	 * again so messages fetched in this pass are acknowledged too.
	 */
	public void sync() {
		syncInboxMessages();
		syncOutboxMessages();
		fetchInboxMessages();
		syncInboxMessages();
	}
}
