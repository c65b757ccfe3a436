package neat.base.pool;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled group that a settings record holds; {@link #free()} gives it back to its pool.
 */
public class PoolGroup extends PooledObject {

    private static ObjectPool pool = new ObjectPool(PoolGroup.class);

    public static PoolGroup obtain() {
        return (PoolGroup) pool.obtain();
    }

    public void recycle() {
        pool.recycle(this);
    }
}
