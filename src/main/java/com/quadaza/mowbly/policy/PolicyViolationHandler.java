package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.pack.Pack;

/**
 * A policy violation handler handles a {@link PolicyViolationException}
 * generated when a policy is enforced.
 */
public interface PolicyViolationHandler {

    /**
     * Overload for violations that have no account or pack.
     */
    void handle(Policy policy, PolicyViolationException exception);

    void handle(Account account, Pack pack, Policy policy, PolicyViolationException exception);
}
