/*
 * Factory that builds a new EnterpriseAndroidLogger per call, so logged events carry username,
 * space and pack.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.log.LoggerFactory;

public class EnterpriseAndroidLoggerFactory implements LoggerFactory {

	@Override
	public Logger createLogger(String name) {
		return new EnterpriseAndroidLogger(name);
	}

}
