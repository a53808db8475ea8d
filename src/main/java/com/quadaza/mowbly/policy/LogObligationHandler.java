/*
 * Handles log obligations by writing each event's message and description as a warning under the
 * event's tag. getObligationType reports the log type that this handler serves.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.log.Logger;

public class LogObligationHandler implements ObligationHandler {
	protected static final Logger logger = Logger.getLogger();
	@Override
	public void handle(ObligationEvent event) {
		logger.warn(event.getTag(), "Message - " + event.getMessage() + "; Description - " + event.getDescription());
	}
	
	@Override
	public int getObligationType() {
		return ObligationType.OBLIGATION_TYPE_LOG;
	}
}
