package com.quadaza.mowbly.policy;

/**
 * An obligation handler handles an {@link ObligationEvent}.
 * <p>
 * Obligation is an action that should be performed on policy violation to
 * achieve the intent of the policy (e.g. for reporting, alerting or for
 * correction etc.).
 */
public interface ObligationHandler {

	/**
	 * Compared with == against each obligation of the violated constraint.
	 */
	int getObligationType();

	void handle(ObligationEvent event);
}
