/*
 * Emits the event's tag as returned by getTag, with FormatInformation handled by the superclass.
 */
package com.quadaza.mowbly.log.layout.pattern.formatter;

import com.quadaza.mowbly.log.LogEvent;

public class TagPatternFormatter extends AbstractPatternFormatter {

	public TagPatternFormatter() {
		
	}
	
	public TagPatternFormatter(FormatInformation info) {
		super(info);
	}
	
	@Override
	protected String convert(LogEvent event) {
		return event.getTag();
	}	
}
