package com.quadaza.mowbly.policy;

/**
 * Returning normally from enforce means the request is allowed. A failure is reported only by the
 * exception.
 */
public interface EnforceablePolicy extends Policy {
	/**
	 * Enforces the policy.
	 * @param request - an instance of PolicyRequest
	 * @throws PolicyViolationException - if the request fails to conform to the policy and incorrect values are detected.
	 */
	public abstract void enforce(PolicyRequest request) throws PolicyViolationException;
}
