package com.pelnevik.app.library.tilepager;

/**
 * Holds an item id; -1 marks an id that was never set.
 */
public class StableIdHolder {
    /**
     * id of the item, -1 if not set.
     */
    protected long itemId = -1;

    /**
     * constructor
     */
    public StableIdHolder() {

    }

    /**
     * copy constructor
     * @param object the holder to copy the id from
     */
    public StableIdHolder(StableIdHolder object) {
        setItemId(object.getItemId());
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;

    }
}
