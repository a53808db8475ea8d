/*
 * Emits the space of an event. The event must be an EnterpriseLogEvent, because any other LogEvent
 * makes the cast throw ClassCastException.
 */
package com.quadaza.mowbly.log.layout.pattern.formatter;

import com.quadaza.mowbly.log.EnterpriseLogEvent;
import com.quadaza.mowbly.log.LogEvent;

public class SpacePatternFormatter extends AbstractPatternFormatter {

	public SpacePatternFormatter() {
		
	}
	
	public SpacePatternFormatter(FormatInformation info) {
		super(info);
	}
	
	@Override
	protected String convert(LogEvent event) {
		return ((EnterpriseLogEvent)event).getSpace();
	}
}
