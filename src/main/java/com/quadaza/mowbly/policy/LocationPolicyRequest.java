package com.quadaza.mowbly.policy;

/**
 * The LocationPolicyRequest class defines the policy request to use Location APIs in Mowbly.
 *
 */
public interface LocationPolicyRequest extends PolicyRequest {
	/**
	 * Returns whether GPS will be used for Location APIs.
	 * @return boolean
	 */
	public abstract boolean isUsingGPS();
}
