/*
 * Emits the event's type as returned by getType, with FormatInformation handled by the superclass.
 */
package com.quadaza.mowbly.log.layout.pattern.formatter;

import com.quadaza.mowbly.log.LogEvent;

public class TypePatternFormatter extends AbstractPatternFormatter {

	public TypePatternFormatter() {
		
	}
	
	public TypePatternFormatter(FormatInformation info) {
		super(info);
	}
	
	@Override
	protected String convert(LogEvent event) {
		return event.getType();
	}	
}
