package neat.base.pool;

import java.util.function.Supplier;

import neat.core.pool.PoolRef;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled handle that a settings record holds: a reference to the record it names.
 * {@link #free()} gives it back to its pool.
 */
public class PoolHandle extends PoolRef {

    private static ObjectPool pool = new ObjectPool(PoolHandle.class);

    public static PoolHandle obtain() {
        return (PoolHandle) pool.obtain();
    }

    /** A new handle to the record. */
    public static PoolHandle of(PooledObject target) {
        PoolHandle handle = obtain();
        handle.setTarget(target);
        return handle;
    }

    /** A new handle whose maker yields a new record to each reader. */
    public static PoolHandle of(Supplier<? extends PooledObject> maker) {
        PoolHandle handle = obtain();
        handle.maker = maker;
        return handle;
    }

    public void recycle() {
        pool.recycle(this);
    }

    /** A new handle to the same record, or with the same maker, for a reader who takes the record over. */
    public PoolHandle duplicate() {
        return maker != null ? of(maker) : of(getValue());
    }
}
