/*
 * Checks the time elapsed since the cache was last cleared against a cache-clear-frequency
 * constraint. enforce accepts only a ClientFilesPolicyRequest, so a null request also ends in the
 * IllegalArgumentException branch. Constraint violations are rethrown as PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class ClientFilesPolicy extends ConstraintsAwarePolicy {
	
	public static final String CACHE_CLEAR_FREQUENCY_CONSTRAINT = "cache-clear-frequency";
	
	public final static String POLICY_NAME = "ClientFilesPolicy";
	
	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {{
		add(CACHE_CLEAR_FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
	}};
	
	public ClientFilesPolicy(ConstraintsBuilder constraintsBuilder) {
		super(constraintsBuilder);
	}

	@Override
	public String getName() {
		return POLICY_NAME;
	}
	
	@Override
	public ConstraintDefinitions getDefinitions() {
		return sConstraintDefinitions;
	}

	@Override
	public void enforce(PolicyRequest policyRequest)
			throws PolicyViolationException {
		if (policyRequest instanceof ClientFilesPolicyRequest) {
			ClientFilesPolicyRequest request = (ClientFilesPolicyRequest) policyRequest;
			
			long cacheClearElapsedTime = request.getCacheClearElapsedTime();
			
			try {
				checkCacheClearFrequency(cacheClearElapsedTime);
			} catch (ConstraintViolationException e) {
				throw new PolicyViolationException(e);
			}
		} else {
			throw new IllegalArgumentException("request has to be an instance of ClientFilesPolicyRequest");
		}
	}
	
	private void checkCacheClearFrequency(long cacheClearElapsedTime) throws ConstraintViolationException {
		// The caller's elapsed time is used only when this constraint is configured. In that case
		// the configured constraint alone decides.
		final ConditionalConstraint ccf = (ConditionalConstraint) getConstraint(CACHE_CLEAR_FREQUENCY_CONSTRAINT);
		
		if (ccf != null) {
			// An elapsed time of -1 (never cleared) skips the check, as the other frequencies do.
			if (cacheClearElapsedTime != -1) {
				ccf.apply(cacheClearElapsedTime);
			}
		} else {
			// Without a configured frequency, apply a default "min 0" constraint to -1
			final ConditionalConstraint defaultConstraint = new ConditionalConstraint();
			defaultConstraint.setOperator("min");
			defaultConstraint.setCloudValue(0);
			defaultConstraint.apply(-1);
		}
		
	}

}
