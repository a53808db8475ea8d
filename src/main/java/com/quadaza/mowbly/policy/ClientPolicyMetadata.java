/*
 * Holds two timestamps for a client policy, one for when it was downloaded and one for when it was
 * updated. Both start at -1 until they are set.
 */
package com.quadaza.mowbly.policy;

public class ClientPolicyMetadata {
	private long mDownloadedAt = -1;
	private long mUpdatedAt = -1;
	
	public long getDownloadedAt() {
		return mDownloadedAt;
	}
	
	public void setDownloadedAt(long downloadedAt) {
		mDownloadedAt = downloadedAt;
	}
	
	public long getUpdatedAt() {
		return mUpdatedAt;
	}
	
	public void setUpdatedAt(long updatedAt) {
		mUpdatedAt = updatedAt;
	}
}
