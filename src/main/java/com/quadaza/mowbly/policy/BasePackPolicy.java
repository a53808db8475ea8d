/*
 * Bundles nine per-pack sub-policies that are built from one JSON string. The constructor creates
 * every sub-policy and then calls build. build stores the raw JSON and hands it to the subclass's
 * buildFromData, and toJsonString returns that stored string unchanged.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public abstract class BasePackPolicy implements PackPolicy {
	
	public final static String NAME = "PackPolicy";
	
	/**
	 * JSON data representing this policy
	 */
	protected String mData;
	
	/**
	 * Stays -1 unless a subclass assigns it, because nothing in this class sets it.
	 */
	protected long mModifiedOn = -1;

	protected FilesPolicy mFilesPolicy;
	protected CameraPolicy mCameraPolicy;
	protected PreferencesPolicy mPreferencesPolicy;
	protected MessagePolicy mMessagePolicy;
	protected DatabasePolicy mDatabasePolicy;
	protected HttpPolicy mHttpPolicy;
	protected LocationPolicy mLocationPolicy;
	protected ContactsPolicy mContactsPolicy;
	protected NetworkPolicy mNetworkPolicy;
	
	public BasePackPolicy(ConstraintsBuilder constraintsBuilder, String jsonPackPolicy) throws PolicyBuildException {
		mFilesPolicy = new FilesPolicy(constraintsBuilder);
		mCameraPolicy = new CameraPolicy(constraintsBuilder);
		mPreferencesPolicy = new PreferencesPolicy(constraintsBuilder);
		mMessagePolicy = new MessagePolicy(constraintsBuilder);
		mDatabasePolicy = new DatabasePolicy(constraintsBuilder);
		mHttpPolicy = new HttpPolicy(constraintsBuilder);
		mLocationPolicy = new LocationPolicy(constraintsBuilder);
		mContactsPolicy = new ContactsPolicy(constraintsBuilder);
		mNetworkPolicy = new NetworkPolicy(constraintsBuilder);
		
		// This runs inside the constructor, so a subclass's buildFromData executes before that
		// subclass's own field initializers and constructor body. It can rely only on the fields
		// set above.
		build(jsonPackPolicy);
	}
	
	/**
	 * Stores the JSON data and builds the policy from it.
	 */
	public void build(String data) throws PolicyBuildException {
		// The data is stored before parsing, so toJsonString returns it even when buildFromData
		// then throws. Calling build again replaces both the stored data and the parsed result.
		mData = data;
		
		buildFromData(data);
	}

	protected abstract void buildFromData(String data) throws PolicyBuildException;

	@Override
	public long getModifiedOn() {
		return mModifiedOn;
	}
	
	/**
	 * @return the policy name
	 */
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public FilesPolicy getFilesPolicy() {
		return mFilesPolicy;
	}
	
	@Override
	public CameraPolicy getCameraPolicy() {
		return mCameraPolicy;
	}
	
	@Override
	public PreferencesPolicy getPreferencesPolicy() {
		return mPreferencesPolicy;
	}
	
	@Override
	public MessagePolicy getMessagePolicy() {
		return mMessagePolicy;
	}
	
	@Override
	public DatabasePolicy getDatabasePolicy() {
		return mDatabasePolicy;
	}
	
	@Override
	public HttpPolicy getHttpPolicy() {
		return mHttpPolicy;
	}
	
	@Override
	public LocationPolicy getLocationPolicy() {
		return mLocationPolicy;
	}
	
	@Override
	public ContactsPolicy getContactsPolicy() {
		return mContactsPolicy;
	}
	
	@Override
	public NetworkPolicy getNetworkPolicy() {
		return mNetworkPolicy;
	}
	
	/**
	 * @return JSON String for this policy
	 */
	@Override
	public String toJsonString() {
		return mData;
	}

}
