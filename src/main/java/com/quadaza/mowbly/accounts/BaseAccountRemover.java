/*
 * Keeps a queue of accounts waiting to be removed, guarded by one lock, and leaves storage of the
 * queue and the actual removal of one account to subclasses. Adding and unqueuing persist the
 * queue right away. remove() tries each queued account, then keeps and persists only the ones that
 * failed, so they are retried on a later call.
 */
package com.quadaza.mowbly.accounts;

import com.quadaza.mowbly.pack.PackException;
import com.quadaza.mowbly.policy.PolicyViolationException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseAccountRemover implements AccountRemover {

	/**
	 * Single monitor guarding every read and replacement of the queue.
	 */
	protected Object mLock;
	
	protected Vector<Account> mToRemoveAccounts;

	public BaseAccountRemover() {
		mLock = new Object();
	}
	
	/**
	 * Must be called before addToRemove or removeFromRemove, because both read the queue without
	 * checking it for null.
	 */
	protected void setToRemoveAccounts(Vector<Account> toRemoveAccounts) {
		synchronized (mLock) {		
			mToRemoveAccounts = toRemoveAccounts;
		}
	}
	
	protected abstract void persistToRemoveAccounts();
	
	public void addToRemove(Account account) {
		if (account == null) {
			throw new NullPointerException("account cannot be null");
		}
		
		synchronized (mLock) {		
			// Duplicates are skipped, so an account is queued at most once.
			if (!mToRemoveAccounts.contains(account)) {
				mToRemoveAccounts.addElement(account);
			}
			// Persists after every call, even when the account was already queued.
			persistToRemoveAccounts();
		}
	}
	
	public void removeFromRemove(Account account) {
		synchronized (mLock) {		
			if (mToRemoveAccounts.contains(account)) {
				mToRemoveAccounts.removeElement(account);
			}
			persistToRemoveAccounts();
		}
	}

	/**
	 * If the queue is A, B, C and B's removal returns false or throws, the queue afterwards is
	 * just B.
	 */
	public void remove() {
		synchronized (mLock) {		
			if (mToRemoveAccounts == null || mToRemoveAccounts.size() == 0) {
				return;
			}
	
			// Accounts that could not be removed stay queued
			Vector<Account> toRemoveAccounts = new Vector<Account>();
			Enumeration<Account> removeEnum = mToRemoveAccounts.elements();
			while (removeEnum.hasMoreElements()) {
				Account account = removeEnum.nextElement();
				boolean removed = false;
				try {
					// Try to remove account.
					removed = remove(account);
				} catch (IOException | PackException | PolicyViolationException ex) {
					removed = false;
				}
				if (!removed) {
					toRemoveAccounts.addElement(account);
				}
			}
			
			// Replacing the whole queue with the failures drops every account that was removed.
			mToRemoveAccounts = toRemoveAccounts;
			persistToRemoveAccounts();
		}
	}

	protected abstract boolean remove(Account account) throws IOException,
			PackException, PolicyViolationException;

}
