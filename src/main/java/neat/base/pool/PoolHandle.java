package neat.base.pool;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled handle that a settings record holds; {@link #free()} gives it back to its pool.
 */
public class PoolHandle extends PooledObject {

    private static ObjectPool pool = new ObjectPool(PoolHandle.class);

    public static PoolHandle obtain() {
        return (PoolHandle) pool.obtain();
    }

    public void recycle() {
        pool.recycle(this);
    }
}
