package neat.fixed.buffer;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled place in a sequence: the index it has reached, -1 before the start.
 */
public class Buffer implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Buffer.class);

    public int index;

    public static Buffer create() {
        return (Buffer) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }

    public void reset() {
        index = -1;
    }
}
