/*
 * Enforces database use with an on/off access constraint and a conditional limit on database size.
 * Unlike the contacts policy, enforce runs both checks on every request: access first, then the
 * size the request reports. An access violation is therefore reported before any size check.
 * Missing constraints skip their check, and a ConstraintViolationException becomes a
 * PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class DatabasePolicy extends ConstraintsAwarePolicy {
	public static final String NAME = "DatabasePolicy";
	
	public static final String DATABASE_ACCESS_CONSTRAINT = "database_access";
	public static final String MAX_DATABASE_SIZE_CONSTRAINT = "max_database_size";
	
	protected static final ConstraintDefinitions sConstraintDefinitions;
	
	static {
		sConstraintDefinitions = new ConstraintDefinitions() {{
			add(MAX_DATABASE_SIZE_CONSTRAINT, ConditionalConstraint.class);
			add(DATABASE_ACCESS_CONSTRAINT, BooleanConstraint.class);
		}};
	}
	
	public DatabasePolicy(ConstraintsBuilder builder) {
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
		
		if(!(request instanceof DatabasePolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of DatabasePolicyRequest");
		}
		
		DatabasePolicyRequest databaseRequest = (DatabasePolicyRequest) request;
		
		try {
			// Access is checked even when the size would also fail, so a request that is denied
			// access always reports the access violation.
			checkDatabaseAccess();
			checkDatabaseSize(databaseRequest.getDatabaseSize());
		} catch(ConstraintViolationException e) {
			throw new PolicyViolationException(e);
		}
	}
	
	protected void checkDatabaseAccess() throws ConstraintViolationException {
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(DATABASE_ACCESS_CONSTRAINT);
		if(constraint != null) {
			constraint.apply(true);
		}
	}
	
	/**
	 * The size from the request is passed unchanged as a long. How it is compared with the
	 * configured value is decided by the built ConditionalConstraint, not here.
	 */
	protected void checkDatabaseSize(long size) throws ConstraintViolationException {
		ConditionalConstraint constraint = (ConditionalConstraint) getConstraint(MAX_DATABASE_SIZE_CONSTRAINT);
		if(constraint != null) {
			constraint.apply(size);
		}
	}
	
	@Override
	public String getName() {
		return NAME;
	}
}
