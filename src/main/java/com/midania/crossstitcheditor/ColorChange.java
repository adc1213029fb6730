/*
 * Records one color change on a line segment: the color, the segment it applies to, and whether
 * the color is added or removed. The fields are set only by the constructors.
 */
package com.midania.crossstitcheditor;

public final class ColorChange extends Node {
	public enum ChangeType {
		ADD,
		REMOVE
	}

	private Integer color = null;
	private LineSegment line = null;
	private ChangeType type = ChangeType.ADD;

	public ColorChange(Integer color, LineSegment line, ChangeType type) {
		this.color = color;
		this.line = line;
		this.type = type;
	}

	public Integer getColor() {
		return color;
	}

	public LineSegment getLine() {
		return line;
	}

	public ChangeType getType() {
		return type;
	}

	/**
	 * Leaves color and line null and type ADD.
	 */
	public ColorChange() {
	}
}
