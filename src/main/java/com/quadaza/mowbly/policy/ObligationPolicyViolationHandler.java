package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.pack.Pack;

/**
 * A policy violation handler handles a {@link PolicyViolationException}
 * generated when a policy is enforced for an optional account-pack combination.
 * It passes the violation as an {@link ObligationEvent} to every
 * {@link ObligationHandler} whose type matches one of the obligations of the
 * violated constraint.
 */
public abstract class ObligationPolicyViolationHandler implements
		PolicyViolationHandler {

	@Override
	public void handle(Policy policy, PolicyViolationException exception) {

		// Create an obligation event.
		ObligationEvent event = new ObligationEvent(policy, exception);

		// Handle obligation event.
		this.handleObligationEvent(event);
	}

	@Override
	public void handle(Account account, Pack pack, Policy policy,
			PolicyViolationException exception) {

		// Create an obligation event.
		ObligationEvent event = new ObligationEvent(account, pack, policy,
				exception);

		// Handle obligation event.
		this.handleObligationEvent(event);
	}

	/**
	 * Every handler whose type equals a listed obligation runs once per match, so a type listed
	 * twice runs its handlers twice. Handlers are fetched only when at least one type exists.
	 */
	protected void handleObligationEvent(ObligationEvent event) {

		// Extract obligation types.
		int[] obligationTypes = event.getObligationTypes();

		// Check if any obligation types are present.
		if (obligationTypes != null && obligationTypes.length != 0) {
			// Get the obligation handlers implemented by the subclass.
			ObligationHandler[] obligationHandlers = this
					.getObligationHandlers();

			// Handle the events.
			for (int obligationType : obligationTypes) {
				for (ObligationHandler obligationHandler : obligationHandlers) {
					if (obligationHandler.getObligationType() == obligationType) {
						obligationHandler.handle(event);
					}
				}
			}
		}
	}

	/**
	 * Must not return null when an event carries obligation types.
	 */
	protected abstract ObligationHandler[] getObligationHandlers();
}
