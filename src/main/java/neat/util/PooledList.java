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

    /** Sets the item at the index; the list grows with nulls to reach it. */
    public void set(int index, Object item) {
        if (index >= items.size()) {
            setSize(index + 1);
        }
        items.set(index, item);
    }

    public Object remove(int index) {
        return items.remove(index);
    }

    /** Removes and returns the last item. */
    public Object pop() {
        return items.remove(items.size() - 1);
    }

    public Object removeFirst() {
        return items.remove(0);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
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

    /** Releases the texts and pooled records in the list and empties it. */
    public void releaseElements() {
        for (Object item : items) {
            if (item instanceof PooledText) {
                ((PooledText) item).release();
            } else if (item instanceof neat.core.pool.PooledObject) {
                ((neat.core.pool.PooledObject) item).release();
            } else if (item instanceof neat.util.resource.Entry) {
                ((neat.util.resource.Entry) item).release();
            }
        }
        items.clear();
    }

    public void reset() {
        items.clear();
    }
}
