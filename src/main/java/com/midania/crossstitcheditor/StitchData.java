/*
 * Two public maps from colour to stitch points and to back-stitch segments, plus an edited flag.
 * The copy constructor builds new lists and element copies while holding the source's monitor. The
 * map constructor adopts the given stitch map as its own.
 */
package com.midania.crossstitcheditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Stitches and back stitches grouped by color.
public final class StitchData {
    public Map<Integer,ArrayList<GridPoint>> stitches = new HashMap<>();
    public Map<Integer,ArrayList<LineSegment>> backStitches = new HashMap<>();
    // Set when a change is recorded, cleared when the design is made, opened or saved.
    boolean edited = false;

    public StitchData() {
    }

    /**
     * Empties both maps but leaves edited as it was.
     */
    public void clear() {
        stitches.clear();
        backStitches.clear();
    }

    public boolean isEdited() {
        return edited;
    }

    public boolean isEmpty() {
        return stitches.isEmpty() && backStitches.isEmpty();
    }

    public StitchData(final StitchData stitchData) {
        // Deep copy.
        synchronized (stitchData) {
            for (Map.Entry<Integer,ArrayList<GridPoint>> entry : stitchData.stitches.entrySet()) {
                ArrayList<GridPoint> list = new ArrayList<>();
                for (GridPoint stitch : entry.getValue()) {
                    list.add(new GridPoint(stitch));
                }

                stitches.put(entry.getKey(), list);
            }
            for (Map.Entry<Integer,ArrayList<LineSegment>> entry : stitchData.backStitches.entrySet()) {
                ArrayList<LineSegment> list = new ArrayList<>();
                for (LineSegment segment : entry.getValue()) {
                    list.add(new LineSegment(segment));
                }

                backStitches.put(entry.getKey(), list);
            }
        }
    }

    public StitchData(final Map<Integer,ArrayList<GridPoint>> stitches) {
        // The map is kept by reference, so the caller's later changes to it show here.
        this.stitches = stitches;

        // Every color gets an empty back stitch list.
        for (Map.Entry<Integer,ArrayList<GridPoint>> entry : stitches.entrySet()) {
            backStitches.put(entry.getKey(), new ArrayList<LineSegment>());
        }
    }
}
