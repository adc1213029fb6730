/*
 * Ordered list of pages, each pairing a target colour and a source colour with its own copies of a
 * set of stitch points. Pages are added through the constructor or addPage and read back as
 * unmodifiable views. Callers can read but not change the list or a page's stitches, though each
 * page's colour fields stay public and writable.
 */
package com.midania.crossstitcheditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Pages, each with the colour its stitches moved to and the one they came from.
 */
public final class PatternPages extends Node {
    public class PageEntry {
        public Integer toColor = null;
        public Integer fromColor = null;
        private ArrayList<GridPoint> stitches = new ArrayList<>();

        public PageEntry(Integer toColor, Integer fromColor, Collection<GridPoint> stitches) {
            this.toColor = toColor;
            this.fromColor = fromColor;
            // Each point is copied, so later changes to the caller's collection or its points do
            // not reach the page.
            for (GridPoint stitch : stitches) {
                this.stitches.add(new GridPoint(stitch));
            }
        }

        public List<GridPoint> getStitches() {
            return Collections.unmodifiableList(stitches);
        }
    }

    private ArrayList<PageEntry> pages = new ArrayList<>();

    public PatternPages() {
        super();
    }

    public PatternPages(Integer toColor, Integer fromColor, Collection<GridPoint> stitches) {
        this();
        pages.add(new PageEntry(toColor, fromColor, stitches));
    }

    public void addPage(Integer toColor, Integer fromColor, List<GridPoint> stitches) {
        pages.add(new PageEntry(toColor, fromColor, stitches));
    }

    public List<PageEntry> getPages() {
        return Collections.unmodifiableList(pages);
    }
}
