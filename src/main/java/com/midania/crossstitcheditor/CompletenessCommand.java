package com.midania.crossstitcheditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Undo record of marking all stitches done or not done: the cells as they were before and after.
 */
public final class CompletenessCommand extends Node
{
	final Map<Integer, ArrayList<GridPoint>> before;
	final Map<Integer, ArrayList<GridPoint>> after = new HashMap<>();

	/**
	 * before is kept as given; the live map is copied, since it changes with later edits.
	 */
	public CompletenessCommand(Map<Integer, ArrayList<GridPoint>> before, Map<Integer, ArrayList<GridPoint>> live)
	{
		this.before = before;
		for (Map.Entry<Integer, ArrayList<GridPoint>> entry : live.entrySet())
		{
			ArrayList<GridPoint> cells = new ArrayList<>();
			for (GridPoint p : entry.getValue())
				cells.add(new GridPoint(p));
			after.put(entry.getKey(), cells);
		}
	}
}
