/*
 * Keeps pooled records by text key in an ObjectMap that resetState makes. put and putEntry store
 * records and get reads them. clear releases every record and then the map, so the table owns what
 * is put in it.
 */
package app.cache.data;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.ObjectMap;
import neat.util.PooledIterator;
import neat.util.PooledText;

/**
 * A pooled, named table of records by key; the table releases its records when it goes back.
 */
public class TableFactory extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(TableFactory.class);

    private ObjectMap entries;

    public static TableFactory obtain() {
        return (TableFactory) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public Object get(PooledText key) {
        return entries.get(key);
    }

    protected void putEntry(PooledText key, PooledObject entry) {
        entries.put(key, entry);
    }

    public void put(PooledText key, SlotEntry entry) {
        putEntry(key, entry);
    }

    /**
     * entries is null before resetState and after clear, so get and put work only on a table that
     * has been reset.
     */
    public void resetState() {
        entries = ObjectMap.obtain();
    }

    public void clear() {
        super.clear();
        // Each record is released before the map itself goes back to its pool.
        PooledIterator keys = entries.iterator();
        while (keys.hasNext()) {
            ((PooledObject) entries.get(keys.next())).release();
        }
        keys.release();
        entries.release();
        entries = null;
    }
}
