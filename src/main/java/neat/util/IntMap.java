package neat.util;

import java.util.ArrayList;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled table from the indices 0..size-1 to objects (null where nothing is put).
 */
public final class IntMap implements Poolable {

    private static final ObjectPool pool = new ObjectPool(IntMap.class);

    private final ArrayList<Object> slots = new ArrayList<>();

    public static IntMap obtain() {
        return (IntMap) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    /** Grows or shrinks the table to the size; new entries are empty. */
    public void setSize(int size) {
        while (slots.size() < size) {
            slots.add(null);
        }
        while (slots.size() > size) {
            slots.remove(slots.size() - 1);
        }
    }

    public int size() {
        return slots.size();
    }

    public Object get(int index) {
        return slots.get(index);
    }

    public void put(int index, Object value) {
        slots.set(index, value);
    }

    /** The objects put in the table, in index order. */
    public PooledIterator values() {
        ArrayList<Object> present = new ArrayList<>();
        for (Object o : slots) {
            if (o != null) {
                present.add(o);
            }
        }
        return Snapshot.of(present);
    }

    /** Empties every entry; the size stays. */
    public void clear() {
        for (int i = 0; i < slots.size(); i++) {
            slots.set(i, null);
        }
    }

    public void reset() {
        slots.clear();
    }
}
