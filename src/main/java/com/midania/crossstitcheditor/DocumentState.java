/*
 * Fields are set only by the three-argument constructor and read through getters. The no-argument
 * constructor leaves before, after and colors null, so callers of the getters must allow for null.
 */
package com.midania.crossstitcheditor;

import java.util.List;

/**
 * Holds before and after stitch data plus colours, stored as given without copying.
 */
public final class DocumentState extends Node {
    private StitchData before = null;
    private StitchData after = null;
    private List<Integer> colors;

    public DocumentState() {
        super();
    }

    public DocumentState(StitchData before, StitchData after, List<Integer> colors) {
        this();
        this.before = before;
        this.after = after;
        this.colors = colors;
    }

    public StitchData getAfter() {
        return after;
    }

    public StitchData getBefore() {
        return before;
    }

    public List<Integer> getColors() {
        return colors;
    }
}
