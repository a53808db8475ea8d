/*
 * Formats an event as plain text by having each pattern formatter append its field to one shared
 * buffer, in the order they were given to the constructor, and writes no header or footer.
 */
package com.quadaza.mowbly.log.layout;

import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.layout.pattern.formatter.PatternFormatter;

/**
 * A plain-text layout: each event is the output of its pattern formatters, in order.
 */
public class PatternLayout implements Layout {

	/**
	 * The varargs array is kept as passed, so an empty list formats every event as an empty
	 * string.
	 */
	private final PatternFormatter[] formatters;

	public PatternLayout(PatternFormatter... formatters) {
		this.formatters = formatters;
	}

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public String format(LogEvent event) {
		StringBuffer sb = new StringBuffer();
		for (PatternFormatter formatter : formatters) {
			formatter.format(sb, event);
		}
		return sb.toString();
	}

	@Override
	public String getHeader() {
		return null;
	}

	@Override
	public String getFooter() {
		return null;
	}
}
