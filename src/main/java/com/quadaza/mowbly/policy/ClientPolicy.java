package com.quadaza.mowbly.policy;

/**
 * The ClientPolicy class describes devices specific policies
 * 
 *
 */
public interface ClientPolicy extends Policy {
	
	/**
	 * Returns AccountsPolicy
	 * @return AccountsPolicy - the accounts policy 
	 */
	public abstract AccountsPolicy getAccountsPolicy();

	/**
	 * Returns ClientLogsPolicy
	 * @return ClientLogsPolicy - the client logs policy 
	 */
	public abstract ClientLogsPolicy getClientLogsPolicy();

	/**
	 * Returns ClientFilesPolicy
	 * @return ClientFilesPolicy - the client files policy 
	 */
	public abstract ClientFilesPolicy getClientFilesPolicy();
	
	/**
	 * Returns PasswordPolicy
	 * @return PasswordPolicy - the password policy 
	 */
	public abstract PasswordPolicy getPasswordPolicy();
	
	/**
	 * Returns PinPolicy
	 * @return PinPolicy - the pin policy 
	 */
	public abstract PinPolicy getPinPolicy();
	
	/**
	 * Returns PolicyManagerPolicy
	 * @return PolicyManagerPolicy - the policy manager policy 
	 */
	public abstract PolicyManagerPolicy getPolicyManagerPolicy();
	
	/**
	 * Returns SystemAnalyticsPolicy
	 * @return SystemAnalyticsPolicy - the system analytics policy 
	 */
	public abstract SystemAnalyticsPolicy getSystemAnalyticsPolicy();
	
	/**
	 * Returns SystemManagerPolicy
	 * @return SystemManagerPolicy - the system manager policy 
	 */
	public abstract SystemManagerPolicy getSystemManagerPolicy();
	
	
	/**
	 * Returns the metadata associated with the policy. The metadata is used by the client to
	 * determine when it was last updated, so that the client connects only when it has to.
	 * 
	 * @return ClientPolicyMetadata - the metadata associated with the policy
	 */
	public abstract ClientPolicyMetadata getMetadata();
	
	/**
	 * Set the metadata associated with the policy. 
	 * 
	 * @param metadata - metadata of the policy
	 */
	public abstract void setMetadata(ClientPolicyMetadata metadata);
	
}
