/*
 * Checks the time elapsed since the last log synchronization against an optional
 * synchronization-frequency constraint. It also holds a log level that callers set and read
 * separately from the constraints. Any input that is not a ClientLogsPolicyRequest, null included,
 * raises IllegalArgumentException, and constraint violations become PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class ClientLogsPolicy extends ConstraintsAwarePolicy {
	
	public final static String POLICY_NAME = "ClientLogsPolicy";
	
	public static final String SYNCHRONIZATION_FREQUENCY_CONSTRAINT = "synchronization-frequency";
	
	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {{
		add(SYNCHRONIZATION_FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
	}};
	
	/**
	 * -1 means the level is unset. It changes only through setLogLevel and is not read from
	 * constraints here.
	 */
	private int level = -1;
	
	public ClientLogsPolicy(ConstraintsBuilder constraintsBuilder) {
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
		if (policyRequest instanceof ClientLogsPolicyRequest) {
			ClientLogsPolicyRequest request = (ClientLogsPolicyRequest) policyRequest;
			
			long timeElapsed = request.getElapsedTime();
			
			try {
				checkSynchronizationFrequency(timeElapsed);
			} catch (ConstraintViolationException e) {
				throw new PolicyViolationException(e);
			}
		} else {
			throw new IllegalArgumentException("request has to be an instance of ClientLogsPolicyRequest");
		}
	}
	
	private void checkSynchronizationFrequency(long timeElapsed) throws ConstraintViolationException {
		final ConditionalConstraint scf = (ConditionalConstraint) getConstraint(SYNCHRONIZATION_FREQUENCY_CONSTRAINT);
		
		// Unlike ClientFilesPolicy, a missing constraint lets every request pass here. An elapsed
		// time of -1 also skips the check.
		if (scf != null && timeElapsed != -1) {
			scf.apply(timeElapsed);
		}
		
	}
	
	/**
	 * @return the log level, -1 if not set.
	 */
	public int getLogLevel(){
		return level;
	}
	
	/**
	 * Sets the log level.
	 * 
	 * @param level
	 */
	public void setLogLevel(int level){
		this.level = level;
	}
}
