/*
 * Emits the event's level by calling toString on it; a null level throws NullPointerException.
 */
package com.quadaza.mowbly.log.layout.pattern.formatter;

import com.quadaza.mowbly.log.LogEvent;

public class LevelPatternFormatter extends AbstractPatternFormatter {

	public LevelPatternFormatter() {
		
	}
	
	public LevelPatternFormatter(FormatInformation info) {
		super(info);
	}
	
	@Override
	protected String convert(LogEvent event) {
		return event.getLevel().toString();
	}	
}
