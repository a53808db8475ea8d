package com.quadaza.mowbly.policy;

/**
 * The DatabasePolicyRequest class defines the policy request to access databases in Mowbly.
 * 
 *
 */
public interface DatabasePolicyRequest extends PolicyRequest {
	/**
	 * Returns the size of the database requested by the policy
	 * @return long
	 */
	public abstract long getDatabaseSize();
}
