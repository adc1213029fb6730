package com.midania.crossstitcheditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StitchPlan extends Node {

  private ArrayList<StitchSegment> groups = new ArrayList<>();

  public StitchPlan() {
  }

  /**
   * Each call adds one segment holding a single point on each side, tagged with group_index.
   */
  public void addGroup(Integer group_index, com.midania.crossstitcheditor.GridPoint first, com.midania.crossstitcheditor.GridPoint second) {
    this.groups.add(new com.midania.crossstitcheditor.StitchSegment(group_index, Collections.singletonList(first), Collections.singletonList(second)));
  }

  /**
   * Read-only view in insertion order; it reflects later addGroup calls.
   */
  public List<com.midania.crossstitcheditor.StitchSegment> getGroups() {
    return Collections.unmodifiableList(groups);
  }

}
