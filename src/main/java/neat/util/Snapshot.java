/*
 * Iterates over an array copied from a collection when of is called, so later changes to the
 * collection do not reach the loop; snapshots come from a pool.
 */
package neat.util;

import java.util.Collection;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * Iterates over a copy of a collection, so that the collection may change during the loop.
 */
final class Snapshot implements PooledIterator, Poolable {

    private static final ObjectPool pool = new ObjectPool(Snapshot.class);

    private Object[] items;

    private int index;

    static Snapshot of(Collection<?> source) {
        Snapshot snapshot = (Snapshot) pool.acquire();
        // toArray makes the copy the loop reads.
        snapshot.items = source.toArray();
        return snapshot;
    }

    public boolean hasNext() {
        return index < items.length;
    }

    public Object next() {
        return items[index++];
    }

    public int index() {
        // After the first next the position is 1, so index gives 0; before any next it gives -1.
        return index - 1;
    }

    public void release() {
        pool.release(this);
    }

    public void reset() {
        // Clearing the array drops the reference to the copied items.
        index = 0;
        items = null;
    }
}
