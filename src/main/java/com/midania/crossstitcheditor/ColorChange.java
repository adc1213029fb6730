package com.midania.crossstitcheditor;

/**
 * Undo record: adding or removing one line at a colour index.
 */
public final class ColorChange extends Node {
	public enum ChangeType {
		ADD,
		REMOVE
	}

	private Integer index = null;
	private LineSegment line = null;
	private ChangeType type = ChangeType.ADD;

	public ColorChange(Integer i, LineSegment l, ChangeType t) {
		index = i;
		line = l;
		type = t;
	}

	public Integer getIndex() {
		return index;
	}

	public LineSegment getLine() {
		return line;
	}

	public ChangeType getType() {
		return type;
	}

	/**
	 * Leaves index and line null and type ADD.
	 */
	public ColorChange() {
	}
}
