package com.quadaza.mowbly.log.layout.pattern.formatter;

import com.quadaza.mowbly.log.LogEvent;

/**
 * A pattern field: convert gives the field's text, which format fits to the FormatInformation
 * before appending it. With no FormatInformation the text is appended as it is.
 */
public abstract class AbstractPatternFormatter implements PatternFormatter {

	protected FormatInformation info;

	protected AbstractPatternFormatter() {
	}

	protected AbstractPatternFormatter(FormatInformation info) {
		this.info = info;
	}

	protected abstract String convert(LogEvent event);

	@Override
	public void format(StringBuffer sb, LogEvent event) {
		String text = convert(event);
		if (info == null) {
			sb.append(text);
			return;
		}
		if (text == null) {
			text = "";
		}
		if (text.length() > info.getMaxWidth()) {
			text = text.substring(text.length() - info.getMaxWidth());
		}
		StringBuilder padding = new StringBuilder();
		for (int i = text.length(); i < info.getMinWidth(); i++) {
			padding.append(' ');
		}
		if (info.isLeftAlign()) {
			sb.append(text).append(padding);
		} else {
			sb.append(padding).append(text);
		}
	}
}
