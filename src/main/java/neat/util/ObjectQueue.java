/*
 * A first-in first-out queue of objects from a shared pool, backed by an ArrayDeque; add appends
 * at the tail, poll takes from the head, and reset empties it like clear.
 */
package neat.util;

import java.util.ArrayDeque;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled first-in first-out queue.
 */
public final class ObjectQueue implements Poolable {

    private static final ObjectPool pool = new ObjectPool(ObjectQueue.class);

    private final ArrayDeque<Object> items = new ArrayDeque<Object>();

    public static ObjectQueue obtain() {
        return (ObjectQueue) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void add(Object item) {
        // ArrayDeque rejects null, so adding null throws NullPointerException.
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    public Object poll() {
        // Returns null on an empty queue instead of throwing.
        return items.poll();
    }

    public void reset() {
        items.clear();
    }
}
