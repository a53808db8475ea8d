/*
 * Factory that builds a new AndroidLogger for the requested name on every call.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.log.LoggerFactory;

public class AndroidLoggerFactory implements LoggerFactory {

	@Override
	public Logger createLogger(String name) {
		return new AndroidLogger(name);
	}

}
