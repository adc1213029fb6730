package com.midania.crossstitcheditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Stitches and back stitches grouped by color.
public final class StitchData {
    public Map<Integer,ArrayList<Stitch>> colorStitches = new HashMap<>();
    public Map<Integer,ArrayList<LineSegment>> backStitches = new HashMap<>();

    public StitchData() {
    }

    public void clear() {
        colorStitches.clear();
        backStitches.clear();
    }

    public boolean isEmpty() {
        return colorStitches.isEmpty() && backStitches.isEmpty();
    }

    /**
     * Deep copy taken while holding the source's lock. It only excludes writers that synchronize
     * on the same object.
     */
    public StitchData(final StitchData stitchData) {
        // Deep copy.
        synchronized (stitchData) {
            for (Map.Entry<Integer,ArrayList<Stitch>> entry : stitchData.colorStitches.entrySet()) {
                ArrayList<Stitch> list = new ArrayList<>();
                for (Stitch stitch : entry.getValue()) {
                    list.add(new Stitch(stitch));
                }

                colorStitches.put(entry.getKey(), list);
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

    /**
     * The map is adopted, not copied, so later changes to it show here.
     */
    public StitchData(final Map<Integer,ArrayList<Stitch>> colorStitches) {
        this.colorStitches = colorStitches;

        // Every color gets an empty back stitch list.
        for (Map.Entry<Integer,ArrayList<Stitch>> entry : colorStitches.entrySet()) {
            // Back stitch keys mirror the colours present at construction time only.
            backStitches.put(entry.getKey(), new ArrayList<LineSegment>());
        }
    }
}
