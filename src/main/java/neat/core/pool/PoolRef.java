package neat.core.pool;

import neat.system.ObjectPool;

/**
 * A reference to a pooled record: it yields the record to its reader ({@link #getValue()}), who takes it over
 * ({@link #detach()}); a reference given back to its pool releases the record it still holds.
 */
public class PoolRef extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(PoolRef.class);

    private PooledObject target;

    public static PoolRef of(PooledObject target) {
        PoolRef ref = (PoolRef) pool.obtain();
        ref.target = target;
        return ref;
    }

    protected void setTarget(PooledObject target) {
        this.target = target;
    }

    public PooledObject getValue() {
        return target;
    }

    public void detach() {
        target = null;
    }

    public void recycle() {
        pool.recycle(this);
    }

    public void clear() {
        if (target != null) {
            target.release();
            target = null;
        }
        super.clear();
    }
}
