/*
 * Enforces location use. enforce checks GPS access only when the request reports that GPS is used,
 * and then checks the tracking constraint for every request. Of the five registered constraints,
 * only gps_access and track are looked up during enforce. Missing constraints are skipped, and
 * violations are rethrown as PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ArrayConstraint;
import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class LocationPolicy extends ConstraintsAwarePolicy {
	public static final String NAME = "LocationPolicy";
	
	public static final String GPS_ACCESS_CONSTRAINT = "gps_access";
	public static final String TRACK_CONSTRAINT = "track";
	public static final String PROVIDER_CONSTRAINT = "provider";
	public static final String FREQUENCY_CONSTRAINT = "frequency";
	public static final String ACCURACY_CONSTRAINT = "accuracy";
	
	protected static final ConstraintDefinitions sConstraintDefinitions;
	
	static {
		// Provider is registered as an array constraint, and frequency and accuracy as conditional
		// constraints, alongside the two on/off ones.
		sConstraintDefinitions = new ConstraintDefinitions() {{
			add(GPS_ACCESS_CONSTRAINT, BooleanConstraint.class);
			add(TRACK_CONSTRAINT, BooleanConstraint.class);
			add(PROVIDER_CONSTRAINT, ArrayConstraint.class);
			add(FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
			add(ACCURACY_CONSTRAINT, ConditionalConstraint.class);
		}};
	}
	
	public LocationPolicy(ConstraintsBuilder builder) {
		super(builder);
	}
	
	@Override
	public ConstraintDefinitions getDefinitions() {
		return sConstraintDefinitions;
	}
	
	@Override
	public void enforce(PolicyRequest request) throws PolicyViolationException {
		if(request == null) {
			throw new NullPointerException("request cannot be null");
		}
		
		if(!(request instanceof LocationPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of LocationPolicyRequest");
		}
		
		LocationPolicyRequest locationRequest = (LocationPolicyRequest) request;
		
		try {
			// A request that does not use GPS skips only the GPS access check; the tracking
			// constraint still applies to it.
			if(locationRequest.isUsingGPS()) {
				checkGPSAccess();
			}
			// The remaining calls run in a fixed order after the GPS check, so a GPS violation is
			// reported before a tracking violation.
			checkTrack();
			checkProvider();
			checkFrequency();
			checkAccuracy();
		} catch(ConstraintViolationException e) {
			throw new PolicyViolationException(e);
		}
	}
	
	/**
	 * A missing constraint permits the action. Otherwise true is applied, and any violation
	 * propagates to enforce, which wraps it.
	 */
	private void checkBooleanConstraint(String name) throws ConstraintViolationException {
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(name);
		if(constraint != null) {
			constraint.apply(true);
		}
	}
		
	protected void checkGPSAccess() throws ConstraintViolationException {
		checkBooleanConstraint(GPS_ACCESS_CONSTRAINT);
	}
	
	protected void checkTrack() throws ConstraintViolationException {
		checkBooleanConstraint(TRACK_CONSTRAINT);
	}

	protected void checkProvider() throws ConstraintViolationException {
	}
	
	protected void checkFrequency() throws ConstraintViolationException {
		
	}
	
	protected void checkAccuracy() throws ConstraintViolationException {
		
	}
	
	@Override
	public String getName() {
		return NAME;
	}
}
