/*
 * Names the obligation handlers that the base violation handler uses on Android: one for internal
 * logging and one that reports over HTTP.
 */
package com.quadaza.mowbly.android.policy;

import com.quadaza.mowbly.policy.LogObligationHandler;
import com.quadaza.mowbly.policy.ObligationHandler;
import com.quadaza.mowbly.policy.ObligationPolicyViolationHandler;

public class AndroidObligationPolicyViolationHandler extends ObligationPolicyViolationHandler {

    /**
     * A single static array is returned on every call, so all instances share the same two
     * handlers.
     */
    private static final ObligationHandler[] sObligationHandlers = new ObligationHandler[] {
        new LogObligationHandler(),  // Internal logging
        new HttpObligationHandler() // HTTP obligation for cloud
    };

    @Override
    protected ObligationHandler[] getObligationHandlers() {
        return sObligationHandlers;
    }

}
