package neat.core.pool;

import java.util.function.Supplier;

import neat.system.ObjectPool;

/**
 * A reference to a pooled record: it yields the record to its reader ({@link #getValue()}), who takes it over
 * ({@link #detach()}). A reference made with a maker yields a new record to each reader; a reference given back
 * to its pool releases the record it still holds.
 */
public class PoolRef extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(PoolRef.class);

    private PooledObject target;

    protected Supplier<? extends PooledObject> maker;

    public static PoolRef of(PooledObject target) {
        PoolRef ref = (PoolRef) pool.obtain();
        ref.target = target;
        return ref;
    }

    public static PoolRef of(Supplier<? extends PooledObject> maker) {
        PoolRef ref = (PoolRef) pool.obtain();
        ref.maker = maker;
        return ref;
    }

    protected void setTarget(PooledObject target) {
        this.target = target;
    }

    public PooledObject getValue() {
        if (target == null && maker != null) {
            target = maker.get();
        }
        return target;
    }

    public void detach() {
        target = null;
    }

    /** A new reference that takes this one's record over. */
    public PoolRef retain() {
        PoolRef kept = of(getValue());
        target = null;
        return kept;
    }

    public void recycle() {
        pool.recycle(this);
    }

    public void clear() {
        if (target != null) {
            target.release();
            target = null;
        }
        maker = null;
        super.clear();
    }
}
