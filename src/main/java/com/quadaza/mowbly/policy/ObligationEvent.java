/*
 * Captures one policy violation as an event for obligation handlers. It holds the policy, an
 * optional account and pack, a readable message, the violation's message as description and the
 * creation time. When the violation wraps a ConstraintViolationException, it also holds the
 * violated constraint and its obligation type codes. All state is set once in the constructor and
 * read through getters.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;

public class ObligationEvent {

	public static final String TAG = "PolicyManager";

	protected Account mAccount;

	protected Pack mPack;

	protected Policy mPolicy;

	protected Constraint mConstraint;

	protected long mTimestamp;

	protected String mDescription;

	protected String mMessage;

	protected int[] mObligationTypes;

	public ObligationEvent(Policy policy, PolicyViolationException exception) {
		// Policy-only form: with a null pack, the message takes the short form.
		this(null, null, policy, exception);
	}

	public ObligationEvent(Account account, Pack pack, Policy policy,
			PolicyViolationException exception) {

		if (policy == null || exception == null) {
			throw new NullPointerException();
		}

		mAccount = account;
		mPack = pack;
		mPolicy = policy;

		if (mPack == null) {
			mMessage = "Enforcing " + mPolicy.getName() + " failed";
		} else {
			mMessage = "Enforcing " + mPolicy.getName() + " for " + mPack
					+ " failed";
		}

		mDescription = exception.getMessage();
		// The timestamp is taken when the event is built, not when the violation occurred.
		mTimestamp = System.currentTimeMillis();

		Throwable cause = exception.getCause();
		// For any other cause, the constraint and obligation types stay null, and
		// ObligationPolicyViolationHandler then dispatches to no handler.
		if (cause != null && cause instanceof ConstraintViolationException) {

			// Get the constraint.
			mConstraint = ((ConstraintViolationException) cause).getConstraint();

			// Extract obligations from constraint.
			mObligationTypes = mConstraint.getObligations();
		}
	}

	public Policy getPolicy() {
		return mPolicy;
	}

	public Account getAccount() {
		return mAccount;
	}

	public Pack getPack() {
		return mPack;
	}

	public Constraint getConstraint() {
		return mConstraint;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getDescription() {
		return mDescription;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public int[] getObligationTypes() {
		return mObligationTypes;
	}

	public String getTag() {
		return TAG;
	}
}
