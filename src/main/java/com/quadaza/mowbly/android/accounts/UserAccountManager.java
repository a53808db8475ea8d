/*
 * Declares the account store the app works with. It lists, adds, updates and deletes UserAccount
 * records, tracks one active account, and links accounts to Android's native
 * android.accounts.Account entries and auth tokens through AccountManagerFuture callbacks.
 * UserAccount calls updateAccount after each PIN change. Deletion and data clearing take an
 * AsyncResultExecutor, and clearAccountData can throw PackException. It extends the event-listener
 * interface, so implementations also accept listeners.
 */
package com.quadaza.mowbly.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.quadaza.mowbly.android.event.EventListenerAttachableInterface;
import com.quadaza.mowbly.android.feature.AsyncResultExecutor;
import com.quadaza.mowbly.pack.PackException;
import com.google.gson.JsonObject;

import java.util.List;

public interface UserAccountManager extends EventListenerAttachableInterface {

	public List<UserAccount> getAccounts();
	
	public void addAccount(UserAccount userAccount);
	
	public void deleteAccount(UserAccount userAccount, AsyncResultExecutor executor);

	public void updateAccount(UserAccount userAccount);
	
	public UserAccount getActiveAccount();

	public void setActiveAccount(UserAccount userAccount);
	
	public UserAccount getAccountByName(String accountName);

	public String getActiveAccountUsername();

	public AccountManagerFuture<Bundle> addNativeAccount(final AccountManagerCallback<Bundle> callback);

	public Account[] getNativeAccounts();

	public Account getNativeAccountByName(String accountName);

	public AccountManagerFuture<Bundle> getNativeAuthToken(final UserAccount userAccount, final AccountManagerCallback<Bundle> callback);

	public void setAccountData(final UserAccount userAccount, final Account nativeAccount);

	public void clearAccountData(final UserAccount userAccount, AsyncResultExecutor executor) throws PackException;

	/**
	 * Takes a name, password and account JSON, the same three inputs as UserAccount's JSON
	 * constructor, and returns a boolean.
	 */
	public boolean addIfNeededAccount(String accountName, String password, JsonObject account);
}
