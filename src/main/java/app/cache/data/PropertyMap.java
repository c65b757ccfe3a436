/*
 * Narrows the base table to sub-entries: put takes a SubEntry and stores it through putEntry, so
 * clearing the table also releases those sub-entries.
 */
package app.cache.data;

import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * A slot's table of sub-entries by slot name.
 */
public class PropertyMap extends TableFactory {

    private static final ObjectPool pool = new ObjectPool(PropertyMap.class);

    public static PropertyMap obtain() {
        return (PropertyMap) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public void put(PooledText key, SubEntry entry) {
        putEntry(key, entry);
    }
}
