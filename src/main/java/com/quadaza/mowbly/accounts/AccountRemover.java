/*
 * Contract for queuing accounts for removal, unqueuing them, and running queued removals.
 */
package com.quadaza.mowbly.accounts;

public interface AccountRemover {

	public void addToRemove(Account account);
	
	public void removeFromRemove(Account account);
	
	public void remove();

}
