package com.quadaza.mowbly.log.handler;

import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.helpers.QuietWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes each event, formatted by the layout, as one line to a writer.
 */
public class StreamHandler extends Handler {

	protected static final String LINE_SEPARATOR = "\n";

	protected QuietWriter writer;

	public StreamHandler() {
	}

	protected Writer getWriter(OutputStream outStream) {
		return new OutputStreamWriter(outStream, StandardCharsets.UTF_8);
	}

	public synchronized void setWriter(OutputStream outStream) {
		setWriter(getWriter(outStream));
	}

	/**
	 * Closes the writer in use, if any, and writes the layout's header to the new one.
	 */
	public synchronized void setWriter(Writer newWriter) {
		closeWriter();
		writer = (newWriter instanceof QuietWriter) ? (QuietWriter) newWriter : new QuietWriter(newWriter);
		if (layout != null && layout.getHeader() != null) {
			writer.write(layout.getHeader());
		}
	}

	@Override
	public synchronized void handle(LogEvent event) {
		if (writer == null || layout == null) {
			return;
		}
		writer.write(layout.format(event));
		writer.write(LINE_SEPARATOR);
		writer.flush();
	}

	@Override
	public synchronized void shutdown() {
		if (writer != null && layout != null && layout.getFooter() != null) {
			writer.write(layout.getFooter());
		}
		closeWriter();
	}

	protected void closeWriter() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
}
