package com.quadaza.mowbly.policy;

/**
 * The ClientLogsPolicyRequest defines the policy request to upload client logs in Mowbly.
 * 
 *
 */
public interface ClientLogsPolicyRequest extends PolicyRequest {
	/**
	 * Returns the time elapsed for the client logs request
	 * @return long - time elapsed for the client logs request
	 */
	public abstract long getElapsedTime();	
}
