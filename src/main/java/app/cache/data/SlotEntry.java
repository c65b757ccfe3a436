package app.cache.data;

import neat.system.ObjectPool;

/**
 * An entry of a page's store under a key: its own set of values, and its sub-entries by slot.
 */
public class SlotEntry extends SubEntry {

    private static final ObjectPool pool = new ObjectPool(SlotEntry.class);

    public PropertyMap subEntries;

    public static SlotEntry obtain() {
        return (SlotEntry) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public void clear() {
        super.clear();
        if (subEntries != null) {
            subEntries.release();
            subEntries = null;
        }
    }
}
