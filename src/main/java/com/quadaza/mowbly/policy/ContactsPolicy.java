/*
 * Enforces access to device contacts using three on/off constraints for read, write and delete.
 * enforce picks one check from the request's flags in the order read, write, delete. A request
 * with several flags set is checked only against the first, and a request with none set passes.
 * Each check applies true to the built constraint, and a missing constraint allows the action.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class ContactsPolicy extends ConstraintsAwarePolicy {
	public static final String NAME = "ContactsPolicy";
	
	public static final String READ_CONTACT_CONSTRAINT = "read_contact";
	public static final String WRITE_CONTACT_CONSTRAINT = "write_contact";
	public static final String DELETE_CONTACT_CONSTRAINT = "delete_contact";
	
	protected static final ConstraintDefinitions sConstraintDefinitions;
	
	static {
		// Double-brace initialisation: an anonymous ConstraintDefinitions subclass whose
		// initializer registers each constraint name with its constraint class, once for all
		// instances.
		sConstraintDefinitions = new ConstraintDefinitions() {{
			add(READ_CONTACT_CONSTRAINT, BooleanConstraint.class);
			add(WRITE_CONTACT_CONSTRAINT, BooleanConstraint.class);
			add(DELETE_CONTACT_CONSTRAINT, BooleanConstraint.class);
		}};
	}
	
	public ContactsPolicy(ConstraintsBuilder builder) {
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
		
		// A request of any other type is rejected before any constraint is read.
		if(!(request instanceof ContactsPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of ContactsPolicyRequest");
		}
		
		ContactsPolicyRequest contactsRequest = (ContactsPolicyRequest) request;
		
		try {
			if (contactsRequest.isReadContactRequest()) {
				checkReadContactAccess();
			} else if (contactsRequest.isWriteContactRequest()) {
				checkWriteContactAccess();
			} else if (contactsRequest.isDeleteContactRequest()) {
				checkDeleteContactAccess();
			} 
		} catch(ConstraintViolationException e) {
			// Callers see only PolicyViolationException, with the constraint violation kept as its
			// cause.
			throw new PolicyViolationException(e);
		}
	}
	
	private void checkBooleanConstraint(String name) throws ConstraintViolationException {
		// The cast relies on the builder having produced a BooleanConstraint for this name, as the
		// definitions declare. Applying true tests the request against the configured value, and a
		// violation propagates to enforce.
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(name);
		if(constraint != null) {
			constraint.apply(true);
		}
	}
	
	protected void checkReadContactAccess() throws ConstraintViolationException {
		checkBooleanConstraint(READ_CONTACT_CONSTRAINT);
	}
	
	protected void checkWriteContactAccess() throws ConstraintViolationException {
		checkBooleanConstraint(WRITE_CONTACT_CONSTRAINT);
	}

	
	protected void checkDeleteContactAccess() throws ConstraintViolationException {
		checkBooleanConstraint(DELETE_CONTACT_CONSTRAINT);
	}
	
		
	@Override
	public String getName() {
		return NAME;
	}
}
