package com.quadaza.mowbly.log.layout.pattern.formatter;

/**
 * Width rules for one pattern field: at least minWidth characters (padded with spaces, on the
 * right when leftAlign is set, else on the left) and at most maxWidth (the leading characters are
 * cut).
 */
public class FormatInformation {

	private final int minWidth;
	private final int maxWidth;
	private final boolean leftAlign;

	public FormatInformation(int minWidth, int maxWidth, boolean leftAlign) {
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		this.leftAlign = leftAlign;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public boolean isLeftAlign() {
		return leftAlign;
	}
}
