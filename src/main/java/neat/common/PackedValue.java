package neat.common;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * The engine's buffer of packed ints: {@link #allocate(int)} hands out a block and returns where it starts.
 */
public class PackedValue implements Poolable {

    private static final ObjectPool pool = new ObjectPool(PackedValue.class);

    private int[] data = new int[256];

    private int used;

    public static PackedValue obtain() {
        return (PackedValue) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public int allocate(int size) {
        if (used + size > data.length) {
            data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, used + size));
        }
        int start = used;
        used += size;
        return start;
    }

    public void reset() {
        used = 0;
    }
}
