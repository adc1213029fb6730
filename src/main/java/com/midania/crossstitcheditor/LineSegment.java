/*
 * Stores a line's endpoints as integer points in half-square units. The getters halve them,
 * translate moves them by twice the given distance, and serialization writes the raw doubled
 * values. The three-argument constructor keeps the caller's Point objects, while the copy
 * constructor makes new ones.
 */
package com.midania.crossstitcheditor;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

public final class LineSegment {
	private Point start;
	private Point end;
	private float strokeWidth = 0;
	final private double hitRadius = Math.sqrt(2) / 2;

	public LineSegment(LineSegment line) {
		start = new Point(line.start.x, line.start.y);
		end = new Point(line.end.x, line.end.y);
		strokeWidth = line.getStrokeWidth();
	}

	public LineSegment(Point start_, Point end_, float inStrokeWidth) {
		start = start_;
		end = end_;
		strokeWidth = inStrokeWidth;
	}

	/**
	 * Example: point (2.5, 1) with scale 10, offset (5, 0) and origin (1, 0) gives (20, 10).
	 */
	static public Point scalePoint(PointF point, int scaleFactor, int offsetX, int offsetY, int originX, int originY) {
		return new Point((int)((point.x - originX) * scaleFactor) + offsetX, (int)((point.y - originY) * scaleFactor) + offsetY);
	}

	/**
	 * A point hits when it is within about 0.707 of either end, or when its two end distances add
	 * up to within that of the length. Stored ends (2,2) and (6,2) become (1,1) and (3,1). Point
	 * (2,1) has distances 1 and 1 against a length of 2, so it hits. Point (2,2) has 1.414 twice,
	 * which is off by 0.83, so it misses.
	 */
	public boolean containsPoint(Point point) {
		PointF start_ = getStart();
		PointF end_ = getEnd();
		double length = Math.sqrt(Math.pow(start_.x - end_.x, 2) + Math.pow(start_.y - end_.y, 2));
		double lengthToEnd1 = Math.sqrt(Math.pow(point.x - start_.x, 2) + Math.pow(point.y - start_.y, 2));
		double lengthToEnd2 = Math.sqrt(Math.pow(point.x - end_.x, 2) + Math.pow(point.y - end_.y, 2));
		return lengthToEnd1 <= hitRadius || lengthToEnd2 <= hitRadius || Math.abs(length - lengthToEnd1 - lengthToEnd2) < hitRadius;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void translate(int dx, int dy) {
		start.offset(2 * dx, 2 * dy);
		end.offset(2 * dx, 2 * dy);
	}

	public PointF getStart() {
		return new PointF(.5f * start.x, .5f * start.y);
	}

	public PointF getEnd() {
		return new PointF(.5f * end.x, .5f * end.y);
	}

	public RectF getBounds() {
		final PointF start = getStart();
		final PointF end = getEnd();
		final RectF bounds = new RectF(start.x, start.y, end.x, end.y);
		bounds.sort();
		return bounds;
	}

	public String toSerializedString(int index) {
		return start.x + " " + start.y + " " + end.x + " " + end.y + " " + index + " " + strokeWidth + "\n";
	}
}
