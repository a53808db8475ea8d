/*
 * Checks an account that is about to be added against three constraints: whether more than one
 * account is allowed, the maximum account count, and the clear-data-after-logout value. enforce
 * runs these checks in that order, and the first constraint violation is rethrown as a
 * PolicyViolationException. build parses constraints through the superclass. When the data defines
 * no clear timeout, build adds one whose value comes from the app's string resources.
 */
package com.quadaza.mowbly.policy;

import android.content.Context;

import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class AccountsPolicy extends ConstraintsAwarePolicy {

	public static final String POLICY_NAME = "AccountsPolicy";

	public static final String MULTIPLE_CONSTRAINT = "multiple";
	public static final String MAX_CONSTRAINT = "max_accounts";
	public static final String CLEAR_DATA_AFTER_LOGOUT_CONSTRAINT = "clear_data_after_logout";
	
	/**
	 * Names one boolean and two conditional constraints; build uses the clear-data entry to create
	 * the default clear timeout.
	 */
	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {
		{
			add(MULTIPLE_CONSTRAINT, BooleanConstraint.class);
			add(MAX_CONSTRAINT, ConditionalConstraint.class);
			add(CLEAR_DATA_AFTER_LOGOUT_CONSTRAINT,ConditionalConstraint.class);
		}
	};

	/**
	 * Used only by build to read the default clear timeout resource, so it must be set before
	 * build runs.
	 */
	public Context context;
	public AccountsPolicy(ConstraintsBuilder builder, Context context) {
		super(builder);
		this.context = context;
	}

	
	@Override
	public ConstraintDefinitions getDefinitions() {
		return sConstraintDefinitions;
	}

	@Override
	public String getName() {
		return POLICY_NAME;
	}

	@Override
	public void enforce(PolicyRequest policyRequest)
			throws PolicyViolationException {
		if (policyRequest != null) {
			if (policyRequest instanceof AccountsPolicyRequest) {
				AccountsPolicyRequest request = (AccountsPolicyRequest) policyRequest;

				int currentAccountsCount = request.getCurrentAccountsCount();

				try {
					checkMultipleAccounts(currentAccountsCount);
					checkMaxAccounts(currentAccountsCount);
					checkClearDataAfterLogout(request.getClearDataAfterLogout());
				} catch (ConstraintViolationException e) {
					throw new PolicyViolationException(e);
				}

			} else {
				throw new IllegalArgumentException(
						"request has to be an instance of AccountsPolicyRequest");
			}
		} else {
			throw new NullPointerException("request cannot be null");
		}
	}

	private void checkMultipleAccounts(int currentAccountsCount)
			throws ConstraintViolationException {

		final BooleanConstraint multiple = (BooleanConstraint) getConstraint(MULTIPLE_CONSTRAINT);
		// With no existing accounts this check is skipped, so a first account is never refused by
		// the multiple-accounts constraint.
		if (multiple != null && currentAccountsCount > 0) {
			multiple.apply(true);
		}
	}

	private void checkMaxAccounts(int currentAccountsCount)
			throws ConstraintViolationException {

		final ConditionalConstraint max = (ConditionalConstraint) getConstraint(MAX_CONSTRAINT);

		if (max != null) {
			// The count is checked as it would be after the addition: with 2 existing accounts the
			// max constraint is applied to 3.
			max.apply(currentAccountsCount + 1);
		}
	}
	
	protected void checkClearDataAfterLogout(long clearDataAfterLogout) throws ConstraintViolationException{
		ConditionalConstraint clearTimeout = (ConditionalConstraint) getConstraint(CLEAR_DATA_AFTER_LOGOUT_CONSTRAINT);
		if(clearTimeout!=null){
			if(ConditionalConstraint.getAsLong(clearTimeout.getCloudValue())==-1){
				//A cloud value of -1 disables the check
				return;
			}
			clearTimeout.apply(clearDataAfterLogout);
		}
	}
	
	public void build(String data) throws PolicyBuildException {
		try {
			super.build(data);
			
			//Fall back to R.string.account_clear_timeout when the policy defines no clear timeout
			if(getConstraint(CLEAR_DATA_AFTER_LOGOUT_CONSTRAINT) == null){
				final Constraint clearTimeout = getDefinitions().get(CLEAR_DATA_AFTER_LOGOUT_CONSTRAINT).create();
				// Long.valueOf throws NumberFormatException when the resource text is not a whole
				// number, and that exception is not wrapped in PolicyBuildException.
				clearTimeout.setCloudValue(Long.valueOf(context.getResources().getString(R.string.account_clear_timeout)));
				
				// Appended to the inherited mConstraints collection, next to the constraints that
				// were parsed from data.
				mConstraints.add(clearTimeout);
			}
		} catch (InstantiationException e) {
			throw new PolicyBuildException(e);
		} catch (IllegalAccessException e) {
			throw new PolicyBuildException(e);
		}
	}
}
