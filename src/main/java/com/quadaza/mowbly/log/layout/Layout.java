package com.quadaza.mowbly.log.layout;

import com.quadaza.mowbly.log.LogEvent;

/**
 * Turns a log event into text; header and footer, when not null, open and close the output.
 */
public interface Layout {

	String getContentType();

	String format(LogEvent event);

	String getHeader();

	String getFooter();
}
