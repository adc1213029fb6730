package com.midania.crossstitcheditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StitchPlan extends Node {

  private ArrayList<StitchSegment> segments = new ArrayList<>();

  public StitchPlan() {
  }

  /**
   * Each call adds one segment holding a single point on each side, tagged with color.
   */
  public void addGroup(Integer color, com.midania.crossstitcheditor.GridPoint before, com.midania.crossstitcheditor.GridPoint after) {
    this.segments.add(new com.midania.crossstitcheditor.StitchSegment(color, Collections.singletonList(before), Collections.singletonList(after)));
  }

  /**
   * Read-only view in insertion order; it reflects later addGroup calls.
   */
  public List<com.midania.crossstitcheditor.StitchSegment> getGroups() {
    return Collections.unmodifiableList(segments);
  }

}
