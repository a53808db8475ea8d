/*
 * Supplies AccountsPolicy.enforce with the current account count and clear-data-after-logout
 * value.
 */
package com.quadaza.mowbly.policy;

public interface AccountsPolicyRequest extends PolicyRequest {

	public int getCurrentAccountsCount();
	public long getClearDataAfterLogout();

}
