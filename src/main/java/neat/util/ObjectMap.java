package neat.util;

import java.util.LinkedHashMap;
import java.util.Map;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled map from texts to objects. Its key iteration goes over a copy of the keys,
 * so entries may be removed during the loop.
 */
public final class ObjectMap implements Poolable {

    private static final ObjectPool pool = new ObjectPool(ObjectMap.class);

    private final LinkedHashMap<Object, Object> entries = new LinkedHashMap<Object, Object>();

    public static ObjectMap obtain() {
        return (ObjectMap) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public Object get(Object key) {
        return entries.get(key);
    }

    public void put(PooledText key, Object value) {
        entries.put(key, value);
    }

    public Object remove(PooledText key) {
        return entries.remove(key);
    }

    /** The key of the first entry that holds the value, or null. */
    public Object keyOf(Object value) {
        for (Map.Entry<Object, Object> entry : entries.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The keys. */
    public PooledIterator iterator() {
        return Snapshot.of(entries.keySet());
    }

    public boolean containsKey(Object key) {
        return entries.containsKey(key);
    }

    /** Releases the pooled records that the map holds as values; the keys stay. */
    public void clearValues() {
        for (Map.Entry<Object, Object> entry : entries.entrySet()) {
            if (entry.getValue() instanceof neat.core.pool.PooledObject) {
                ((neat.core.pool.PooledObject) entry.getValue()).release();
            }
        }
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }

    public void reset() {
        entries.clear();
    }
}
