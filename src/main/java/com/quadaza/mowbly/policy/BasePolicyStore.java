/*
 * Holds the current ClientPolicy for one company identifier and refreshes it through a download
 * supplied by a subclass. Every access to mClientPolicy here is synchronized on mLock.
 * updateClientPolicy reads the metadata under the lock and downloads without it. It then rebuilds
 * the policy, stamps the metadata and persists the result under the lock again. The sub-policy
 * getters return null while no client policy is held.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.log.Logger;

import java.io.IOException;

public abstract class BasePolicyStore implements PolicyStore{
	
	/**
	 * Decoded object model of the JSON data
	 */
	protected ClientPolicy mClientPolicy;
	
	/**
	 * Company identifier
	 */
	protected final String mCompanyIdentifier;
	
	protected static final String TAG = "BasePolicyStore";
	
	protected static final Logger logger = Logger.getLogger();
	
	/**
	 * Every method in this class that reads or replaces mClientPolicy synchronizes on this object.
	 */
	protected Object mLock = new Object();
	
	public BasePolicyStore(String companyIdentifier) {
		this(companyIdentifier, null);
	}
	
	public BasePolicyStore(String companyIdentifier, ClientPolicy clientPolicy) {
		mCompanyIdentifier = companyIdentifier;
		mClientPolicy = clientPolicy;
	}
	
	/**
	 * @return the client policy
	 */
	@Override
	public ClientPolicy getClientPolicy() {
		synchronized (mLock) {
			return mClientPolicy;
		}
	}
	
	@Override
	public PolicyManagerPolicy getPolicyManagerPolicy() {
		synchronized (mLock) {
			return mClientPolicy != null ? mClientPolicy.getPolicyManagerPolicy() : null;
		}
	}
	
	@Override
	public SystemManagerPolicy getSystemManagerPolicy() {
		synchronized (mLock) {
			return mClientPolicy != null ? mClientPolicy.getSystemManagerPolicy() : null;
		}
	}
	
	@Override
	public AccountsPolicy getAccountsPolicy() {
		synchronized (mLock) {
			return mClientPolicy != null ? mClientPolicy.getAccountsPolicy() : null;
		}
	}
	
	@Override
	public SystemAnalyticsPolicy getSystemAnalyticsPolicy() {
		synchronized (mLock) {
			return mClientPolicy != null ? mClientPolicy.getSystemAnalyticsPolicy() : null;
		}
	}
	
	@Override
	public ClientFilesPolicy getClientFilesPolicy() {
		synchronized (mLock) {
			return mClientPolicy != null ? mClientPolicy.getClientFilesPolicy() : null;
		}
	}
	
	@Override
	public ClientLogsPolicy getClientLogsPolicy() {
		synchronized (mLock) {
			return mClientPolicy != null ? mClientPolicy.getClientLogsPolicy() : null;
		}
	}

	/**
	 * Updates the client policy by downloading the updated version. If a
	 * policy was downloaded, it is rebuilt and then persisted via
	 * persistClientPolicy.
	 * 
	 * @throws IOException
	 */
	@Override
	public void updateClientPolicy() throws IOException {
		// A fresh metadata object is sent to the download when no client policy is held yet.
		ClientPolicyMetadata metadata = new ClientPolicyMetadata();
		synchronized (mLock) {
			if (mClientPolicy != null) {
				metadata = mClientPolicy.getMetadata();
			}
		}
		
		// The download runs outside the lock, so the getters are not blocked for its duration. A
		// null result means there is nothing to apply, and the current policy is left as it is.
		String clientPolicyJson = downloadClientPolicy(mCompanyIdentifier, metadata);

		if (clientPolicyJson != null) {
			synchronized (mLock) {
				try {
					mClientPolicy.build(clientPolicyJson);
					// The downloaded-at value on the same metadata object passed to
					// downloadClientPolicy becomes the updated-at value, and only once build has
					// succeeded.
					metadata.setUpdatedAt(metadata.getDownloadedAt());
					mClientPolicy.setMetadata(metadata);
					persistClientPolicy(clientPolicyJson, metadata);
				} catch (PolicyBuildException e) {
					logger.error(TAG, "Error updating client policy - " + e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Downloads the complete client policy.
	 * 
	 * @param companyIdentifier
	 * @param metadata
	 * @throws IOException
	 */
	protected abstract String downloadClientPolicy(String companyIdentifier, ClientPolicyMetadata metadata) throws IOException;
	
	protected abstract void persistClientPolicy(String clientPolicyJson, ClientPolicyMetadata metadata);
}
