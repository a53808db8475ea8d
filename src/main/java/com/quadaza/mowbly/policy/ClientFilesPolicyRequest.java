/*
 * Supplies ClientFilesPolicy with the time elapsed since the cache was last cleared.
 */
package com.quadaza.mowbly.policy;

public interface ClientFilesPolicyRequest extends PolicyRequest {
	
	public long getCacheClearElapsedTime();
}
