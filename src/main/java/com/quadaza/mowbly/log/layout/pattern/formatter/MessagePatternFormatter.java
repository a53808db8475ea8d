/*
 * Emits the event's message text as returned by getMessage, with FormatInformation handled by the
 * superclass.
 */
package com.quadaza.mowbly.log.layout.pattern.formatter;

import com.quadaza.mowbly.log.LogEvent;

public class MessagePatternFormatter extends AbstractPatternFormatter {

	public MessagePatternFormatter() {
		
	}
	
	public MessagePatternFormatter(FormatInformation info) {
		super(info);
	}
	
	@Override
	protected String convert(LogEvent event) {
		return event.getMessage();
	}	
}
