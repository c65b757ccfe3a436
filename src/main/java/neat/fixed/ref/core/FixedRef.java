package neat.fixed.ref.core;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled reference that a settings record holds; {@link #free()} gives it back to its pool.
 */
public class FixedRef extends PooledObject {

    private static ObjectPool pool = new ObjectPool(FixedRef.class);

    public static FixedRef obtain() {
        return (FixedRef) pool.obtain();
    }

    public void recycle() {
        pool.recycle(this);
    }
}
