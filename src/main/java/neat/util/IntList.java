/*
 * A growable list of ints handed out from a shared pool: obtain takes one, release returns it, and
 * reset or clear empty it by zeroing the size while the backing array keeps its capacity. Reads
 * and writes through get and set are bounds-checked against the size, not the array length.
 */
package neat.util;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled, growing list of ints.
 */
public final class IntList implements Poolable {

    private static final ObjectPool pool = new ObjectPool(IntList.class);

    /**
     * Starts with 8 slots and doubles when full, so the ninth add copies into a 16-slot array.
     */
    private int[] items = new int[8];

    /**
     * Count of used slots; array entries at or past it are stale and never read.
     */
    private int size;

    public static IntList obtain() {
        return (IntList) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public int size() {
        return size;
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
        return items[index];
    }

    public void add(int value) {
        if (size == items.length) {
            items = java.util.Arrays.copyOf(items, size * 2);
        }
        items[size++] = value;
    }

    public void set(int index, int value) {
        get(index);
        // The get call above throws for any index outside 0..size-1, so set only overwrites
        // existing entries.
        items[index] = value;
    }

    /** Grows (with zeros) or shrinks the list to the size. */
    public void setSize(int size) {
        // Growing goes through add, which writes 0, so stale values past the old size never
        // reappear; shrinking only lowers the size.
        while (size() < size) {
            add(0);
        }
        while (size() > size) {
            this.size--;
        }
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** Removes and returns the last value. */
    public int pop() {
        // On an empty list this is get(-1), which throws IndexOutOfBoundsException.
        int last = get(size - 1);
        size--;
        return last;
    }

    /** Removes the count of values from the index on. */
    public void remove(int index, int count) {
        // Shifts the tail left over the removed range; with size 5, remove(1, 2) moves items 3 and
        // 4 to 1 and 2, and size becomes 3.
        System.arraycopy(items, index + count, items, index, size - index - count);
        size -= count;
    }

    public void clear() {
        size = 0;
    }

    public void reset() {
        size = 0;
    }
}
