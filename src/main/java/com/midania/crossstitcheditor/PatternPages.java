package com.midania.crossstitcheditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Pages, each with an optional width and height and its own stitches.
 */
public final class PatternPages extends Node {
    public class PageEntry {
        public Integer width = null;
        public Integer height = null;
        private ArrayList<GridPoint> stitches = new ArrayList<>();

        /**
         * The stitches are copied one by one, so later edits to the caller's stitches do not
         * change this page.
         */
        public PageEntry(Integer width, Integer height, Collection<GridPoint> stitches) {
            this.width = width;
            this.height = height;
            for (GridPoint stitch : stitches) {
                this.stitches.add(new GridPoint(stitch));
            }
        }

        /**
         * A read-only view of this page's stitches.
         */
        public List<GridPoint> getStitches() {
            return Collections.unmodifiableList(stitches);
        }
    }

    private ArrayList<PageEntry> pages = new ArrayList<>();

    public PatternPages() {
        super();
    }

    public PatternPages(Integer width, Integer height, Collection<GridPoint> stitches) {
        this();
        pages.add(new PageEntry(width, height, stitches));
    }

    public void addPage(Integer width, Integer height, List<GridPoint> stitches) {
        pages.add(new PageEntry(width, height, stitches));
    }

    public List<PageEntry> getPages() {
        return Collections.unmodifiableList(pages);
    }
}
