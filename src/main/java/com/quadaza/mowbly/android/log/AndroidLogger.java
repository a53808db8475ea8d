/*
 * Logger subclass whose only override passes each event straight to the base class's log method.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.Logger;

public class AndroidLogger extends Logger{

	
	protected AndroidLogger(String name) {
		super(name);
	}
	
	@Override
	public void log(LogEvent event) {
		super.log(event);
	}
}
