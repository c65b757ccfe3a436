package neat.media.fixed.handle;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled handle that records hold; {@link #free()} gives it back to its pool.
 */
public class FixedHandle extends PooledObject {

    private static ObjectPool pool = new ObjectPool(FixedHandle.class);

    public static FixedHandle obtain() {
        return (FixedHandle) pool.obtain();
    }

    public void recycle() {
        pool.recycle(this);
    }
}
