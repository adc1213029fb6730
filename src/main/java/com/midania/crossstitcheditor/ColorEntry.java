package com.midania.crossstitcheditor;

/**
 * One colour of the design's palette: its value and name, how many stitches use it, the index of
 * its symbol in the palette icons and whether it is shown (selected).
 */
public class ColorEntry {
	private final Integer color;
	private final String name;
	private int count = 0;
	private int iconIndex;
	private boolean selected = true;

	public ColorEntry(Integer color, String name, int iconIndex) {
		this.color = color;
		this.name = name;
		this.iconIndex = iconIndex;
	}

	public Integer getColor() {
		return color;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	void setCount(int count) {
		this.count = count;
	}

	/**
	 * Index into CrossStitchEditorApplication.getPaletteIcons(), or -1 for no icon.
	 */
	public int getIconIndex() {
		return iconIndex;
	}

	void setIconIndex(int iconIndex) {
		this.iconIndex = iconIndex;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
