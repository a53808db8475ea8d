/*
 * Base for policies whose rules are named constraints built from JSON. A subclass supplies its
 * constraint definitions, build passes this policy and the JSON to the ConstraintsBuilder, and the
 * resulting Constraints are kept for enforce to look up by name. Until build succeeds,
 * getConstraint returns null for every name, and the subclasses here treat a null constraint as no
 * restriction.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintBuildException;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitionsProvider;
import com.quadaza.mowbly.policy.constraint.Constraints;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public abstract class ConstraintsAwarePolicy implements EnforceablePolicy, ConstraintDefinitionsProvider {	
	protected ConstraintsBuilder mBuilder;
	protected Constraints mConstraints;

	public ConstraintsAwarePolicy(ConstraintsBuilder builder) {
		setBuilder(builder);
	}
	
	public void setBuilder(ConstraintsBuilder builder) {
		if(builder == null) {
			throw new NullPointerException("builder cannot be null");
		}
		
		mBuilder = builder;
	}
	
	public Constraint getConstraint(String name) {
		return (mConstraints != null ? mConstraints.get(name) : null);
	}
	
	@Override
	public void build(String json) throws PolicyBuildException {
		try {
			// This policy is passed as the definitions provider. If the builder throws, the
			// exception is wrapped in PolicyBuildException and mConstraints keeps its previous
			// value, because the assignment never happens.
			mConstraints = mBuilder.build(this, json);
		} catch (ConstraintBuildException e) {
			throw new PolicyBuildException(e);
		}
	}
	
	@Override
	public abstract void enforce(PolicyRequest request) throws PolicyViolationException;
	
	public abstract ConstraintDefinitions getDefinitions();

}
