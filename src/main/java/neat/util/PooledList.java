package neat.util;

import java.util.ArrayList;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled list of objects.
 */
public final class PooledList implements Poolable {

    private static final ObjectPool pool = new ObjectPool(PooledList.class);

    private final ArrayList<Object> items = new ArrayList<Object>();

    public static PooledList obtain() {
        return (PooledList) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void add(Object item) {
        items.add(item);
    }

    public boolean remove(Object item) {
        return items.remove(item);
    }

    public boolean contains(Object item) {
        return items.contains(item);
    }

    public Object get(int index) {
        return items.get(index);
    }

    public void set(int index, Object item) {
        items.set(index, item);
    }

    public int size() {
        return items.size();
    }

    /** Grows the list with nulls, or cuts it, to the given size. */
    public void setSize(int size) {
        while (items.size() < size) {
            items.add(null);
        }
        while (items.size() > size) {
            items.remove(items.size() - 1);
        }
    }

    public PooledIterator iterator() {
        return Snapshot.of(items);
    }

    /** Releases the texts in the list and empties it. */
    public void releaseElements() {
        for (Object item : items) {
            if (item instanceof PooledText) {
                ((PooledText) item).release();
            }
        }
        items.clear();
    }

    public void reset() {
        items.clear();
    }
}
