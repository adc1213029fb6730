package com.midania.crossstitcheditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The point lists are copied, but the GridPoint objects are shared, so changes to a point show
 * through. color may be null.
 */
public final class StitchSegment extends Node
{
  public Integer color = null;
  private ArrayList<GridPoint> beforeStitches = new ArrayList<>();
  private ArrayList<GridPoint> afterStitches = new ArrayList<>();

  public StitchSegment(Integer color, List<GridPoint> before, List<GridPoint> after) {
    this.color = color;
    this.beforeStitches.addAll(before);
    this.afterStitches.addAll(after);
  }

  public List<GridPoint> getBeforeStitches() {
    return Collections.unmodifiableList(beforeStitches);
  }

  public List<GridPoint> getAfterStitches() {
    return Collections.unmodifiableList(afterStitches);
  }

}
