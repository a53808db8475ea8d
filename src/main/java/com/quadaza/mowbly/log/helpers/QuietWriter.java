package com.quadaza.mowbly.log.helpers;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A writer whose failures are reported on standard error instead of thrown, so logging never
 * breaks the caller.
 */
public class QuietWriter extends FilterWriter {

	public QuietWriter(Writer writer) {
		super(writer);
	}

	@Override
	public void write(String string) {
		if (string == null) {
			return;
		}
		try {
			out.write(string);
		} catch (IOException e) {
			System.err.println("QuietWriter: failed to write: " + e);
		}
	}

	@Override
	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			System.err.println("QuietWriter: failed to flush: " + e);
		}
	}

	@Override
	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			System.err.println("QuietWriter: failed to close: " + e);
		}
	}
}
