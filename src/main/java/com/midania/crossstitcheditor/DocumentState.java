package com.midania.crossstitcheditor;

import java.util.List;

/**
 * Holds current and backup stitch data plus colours, stored as given without copying.
 */
public final class DocumentState extends Node {
    private StitchData current = null;
    private StitchData backup = null;
    private List<Integer> colors;

    public DocumentState() {
        super();
    }

    public DocumentState(StitchData current, StitchData backup, List<Integer> colors) {
        this();
        this.current = current;
        this.backup = backup;
        this.colors = colors;
    }

    public StitchData getBackup() {
        return backup;
    }

    public StitchData getCurrent() {
        return current;
    }

    public List<Integer> getColors() {
        return colors;
    }
}
