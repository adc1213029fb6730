package com.midania.crossstitcheditor;

/**
 * A colour in use and its stitch count, as the recent colours bar ranks them.
 */
public class PaletteColor {
	private final int color;
	private final int usageCount;

	public PaletteColor(int color, int usageCount) {
		this.color = color;
		this.usageCount = usageCount;
	}

	public int getColor() {
		return color;
	}

	public int getUsageCount() {
		return usageCount;
	}
}
