/*
 * A single step that appends one piece of an event to the shared buffer.
 */
package com.quadaza.mowbly.log.layout.pattern.formatter;

import com.quadaza.mowbly.log.LogEvent;

public interface PatternFormatter {
	public void format(StringBuffer sb, LogEvent event);
}
