/*
 * Appends the same fixed text for every event, ignoring the event, and takes no FormatInformation.
 */
package com.quadaza.mowbly.log.layout.pattern.formatter;

import com.quadaza.mowbly.log.LogEvent;

public class LiteralPatternFormatter implements PatternFormatter {
			
	private String literal;
	
	public LiteralPatternFormatter(String literal) {
		this.literal = literal;
	}
	
	@Override
	public void format(StringBuffer sb, LogEvent event) {
		sb.append(literal);
	}
}
