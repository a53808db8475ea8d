/*
 * An obligation handler that sends each obligation event to the server through the app-wide API
 * service.
 */
package com.quadaza.mowbly.android.policy;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.policy.ObligationEvent;
import com.quadaza.mowbly.policy.ObligationHandler;
import com.quadaza.mowbly.policy.ObligationType;

import java.io.IOException;

public class HttpObligationHandler implements ObligationHandler {

	@Override
	public void handle(ObligationEvent obligationEvent) {
		try {
			// An IOException from the send ends the call quietly, so it never reaches the
			// violation handler that called it.
			EnterpriseMowbly.getApiService().sendObligation(obligationEvent);
		} catch (IOException e) {
		}
	}

	@Override
	public int getObligationType() {
		return ObligationType.OBLIGATION_TYPE_HTTP;
	}

}
