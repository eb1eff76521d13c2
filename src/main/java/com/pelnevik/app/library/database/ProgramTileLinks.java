/*
 * Holds the links recorded for one program tile: the tile itself, its program id (0xffff until
 * set), a current index that starts at -1, and two lists of link entries.
 */
package com.pelnevik.app.library.database;

import com.pelnevik.app.library.programs.ProgramTile;

import java.util.ArrayList;
import java.util.LinkedList;

public class ProgramTileLinks {
    public ProgramTile tile = null;

    public int programId = 0xffff;

    public int currentIndex = -1;

    /**
     * Both lists stay null until a caller assigns them; addLink needs appendedLinks and
     * addLinkOrdered needs links.
     */
    public LinkedList<LinkEntry> appendedLinks = null;
    public ArrayList<LinkEntry> links = null;

    public ProgramTileLinks() {
    }

    public ProgramTileLinks(int id, ProgramTile tile) {
        this.tile = tile;
        programId = id;
    }

    public void addLink(long identifier, int offset) {
        appendedLinks.add(new LinkEntry(identifier, offset));
    }

    /**
     * Appends when isAppended is true and otherwise inserts at the head, so later non-appended
     * entries come first.
     */
    public void addLinkOrdered(long identifier, int offset, boolean isAppended) {
        if (isAppended)
            links.add(new LinkEntry(identifier, offset));
        else
            links.add(0, new LinkEntry(identifier, offset));
    }


    /**
     * Pairs the identifier given to the add methods, kept as timestamp, with the offset, kept as
     * index.
     */
    public class LinkEntry {
        public long timestamp;
        public int index;

        public LinkEntry(long ts, int index) {
            timestamp = ts;
            this.index = index;
        }
    }
}
