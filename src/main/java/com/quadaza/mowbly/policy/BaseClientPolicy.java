/*
 * Groups eight client-side sub-policies behind one ClientPolicy. The constructor creates all of
 * them from a single shared ConstraintsBuilder. Subclasses implement build to fill them from JSON,
 * and the getters return the held instances.
 */
package com.quadaza.mowbly.policy;

import android.content.Context;

import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public abstract class BaseClientPolicy implements ClientPolicy {

	protected final static String POLICY_NAME = "ClientPolicy";
	
	protected final ConstraintsBuilder mConstraintsBuilder;
	protected SystemManagerPolicy mSystemManagerPolicy;
	protected AccountsPolicy mAccountsPolicy;
	protected PolicyManagerPolicy mPolicyManagerPolicy;
	protected SystemAnalyticsPolicy mSystemAnalyticsPolicy;
	protected ClientFilesPolicy mClientFilesPolicy;
	protected ClientLogsPolicy mClientLogsPolicy;
	protected PinPolicy mPinPolicy;
	protected PasswordPolicy mPasswordPolicy;
	
	/**
	 * Every sub-policy is created before any build call, so each getter returns a non-null object
	 * right after construction. Only AccountsPolicy and PinPolicy receive the context.
	 */
	public BaseClientPolicy(ConstraintsBuilder constraintsBuilder, Context context) {
		mConstraintsBuilder = constraintsBuilder;
		mSystemManagerPolicy = new SystemManagerPolicy(mConstraintsBuilder);
		mAccountsPolicy = new AccountsPolicy(mConstraintsBuilder, context);
		mPolicyManagerPolicy = new PolicyManagerPolicy(mConstraintsBuilder);
		mSystemAnalyticsPolicy = new SystemAnalyticsPolicy(mConstraintsBuilder);
		mClientFilesPolicy = new ClientFilesPolicy(mConstraintsBuilder);
		mClientLogsPolicy = new ClientLogsPolicy(mConstraintsBuilder);
		mPinPolicy = new PinPolicy(mConstraintsBuilder, context);
		mPasswordPolicy = new PasswordPolicy(mConstraintsBuilder);
	}
	
	/**
	 * Subclasses must implement this, because nothing in this class parses the JSON or calls
	 * build.
	 */
	@Override
	public abstract void build(String jsonString) throws PolicyBuildException;

	@Override
	public String getName() {
		return POLICY_NAME;
	}

	@Override
	public SystemManagerPolicy getSystemManagerPolicy() {
		return mSystemManagerPolicy;
	}

	@Override
	public AccountsPolicy getAccountsPolicy() {
		return mAccountsPolicy;
	}
	
	@Override
	public PolicyManagerPolicy getPolicyManagerPolicy() {
		return mPolicyManagerPolicy;
	}

	@Override
	public SystemAnalyticsPolicy getSystemAnalyticsPolicy() {
		return mSystemAnalyticsPolicy;
	}

	@Override
	public ClientFilesPolicy getClientFilesPolicy() {
		return mClientFilesPolicy;
	}

	@Override
	public ClientLogsPolicy getClientLogsPolicy() {
		return mClientLogsPolicy;
	}
	
	@Override
	public PinPolicy getPinPolicy() {
		return mPinPolicy;
	}

	@Override
	public PasswordPolicy getPasswordPolicy() {
		return mPasswordPolicy;
	}
}
