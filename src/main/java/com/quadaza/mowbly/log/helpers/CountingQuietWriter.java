/*
 * Adds the length of each non-null string it writes to a running character total, which callers
 * read with getCount and can reset or preset with setCount.
 */
package com.quadaza.mowbly.log.helpers;

import java.io.Writer;

/**
 * A QuietWriter that counts the characters written through it.
 */
public class CountingQuietWriter extends QuietWriter {

	protected long count;

	public CountingQuietWriter(Writer writer) {
		super(writer);
	}

	@Override
	public void write(String string) {
		if (string == null) {
			return;
		}
		super.write(string);
		count += string.length();
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
