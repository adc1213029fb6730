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
  private ArrayList<GridPoint> firstStitches = new ArrayList<>();
  private ArrayList<GridPoint> secondStitches = new ArrayList<>();

  public StitchSegment(Integer group_index, List<GridPoint> first, List<GridPoint> second) {
    this.color = group_index;
    this.firstStitches.addAll(first);
    this.secondStitches.addAll(second);
  }

  public List<GridPoint> getFirstStitches() {
    return Collections.unmodifiableList(firstStitches);
  }

  public List<GridPoint> getSecondStitches() {
    return Collections.unmodifiableList(secondStitches);
  }

}
