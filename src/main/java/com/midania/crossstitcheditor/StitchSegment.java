package com.midania.crossstitcheditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The point lists are copied, but the GridPoint objects are shared, so changes to a point show
 * through. index may be null.
 */
public final class StitchSegment extends Node
{
  public Integer index = null;
  private ArrayList<GridPoint> firstStitches = new ArrayList<>();
  private ArrayList<GridPoint> secondStitches = new ArrayList<>();

  public StitchSegment(Integer group_index, List<GridPoint> first, List<GridPoint> second) {
    this.index = group_index;
    this.secondStitches.addAll(first);
    this.firstStitches.addAll(second);
  }

  public List<GridPoint> getFirstStitches() {
    return Collections.unmodifiableList(firstStitches);
  }

  public List<GridPoint> getSecondStitches() {
    return Collections.unmodifiableList(secondStitches);
  }

}
