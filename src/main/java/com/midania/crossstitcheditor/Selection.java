package com.midania.crossstitcheditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A rectangle of stitches and back stitches by colour, as cut or copied, or as rendered from text.
 * Start (-1, -1) means nothing is held; an empty fabric name means the selection is empty.
 */
public class Selection
{
	private int startX = -1;
	private int startY = -1;
	private int width = 0;
	private int height = 0;
	private String fabricName = "";
	private final Map<Integer, ArrayList<GridPoint>> stitches = new HashMap<>();
	private final Map<Integer, ArrayList<LineSegment>> backStitches = new HashMap<>();

	public void clear()
	{
		stitches.clear();
		backStitches.clear();
		setRegion(-1, -1, 0, 0, "");
	}

	public void setRegion(int x, int y, int width, int height, String fabricName)
	{
		startX = x;
		startY = y;
		this.width = width;
		this.height = height;
		this.fabricName = fabricName;
	}

	/**
	 * Copies are kept, so later edits of the design do not change the selection.
	 */
	public void addStitch(Integer color, GridPoint cell)
	{
		if (!stitches.containsKey(color))
			stitches.put(color, new ArrayList<GridPoint>());
		stitches.get(color).add(new GridPoint(cell));
	}

	public void addBackStitch(Integer color, LineSegment segment)
	{
		if (!backStitches.containsKey(color))
			backStitches.put(color, new ArrayList<LineSegment>());
		backStitches.get(color).add(new LineSegment(segment));
	}

	/**
	 * Moves everything held so that the region's top-left cell lands on (x, y).
	 */
	public void setStart(int x, int y)
	{
		int dx = x - startX;
		int dy = y - startY;
		for (ArrayList<GridPoint> cells : stitches.values())
		{
			for (GridPoint cell : cells)
				cell.offsetBy(dx, dy);
		}
		for (ArrayList<LineSegment> lines : backStitches.values())
		{
			for (LineSegment line : lines)
				line.translate(dx, dy);
		}
		startX = x;
		startY = y;
	}

	public int getStartX()
	{
		return startX;
	}

	public int getStartY()
	{
		return startY;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public String getFabricName()
	{
		return fabricName;
	}

	public Map<Integer, ArrayList<GridPoint>> getStitches()
	{
		return stitches;
	}

	public Map<Integer, ArrayList<LineSegment>> getBackStitches()
	{
		return backStitches;
	}
}
