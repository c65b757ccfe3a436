package neat.fixed.ref.core;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled reference that a settings record holds: an offset (x, y); {@link #free()} gives it back to its pool.
 */
public class FixedRef extends PooledObject {

    private static ObjectPool pool = new ObjectPool(FixedRef.class);

    public static FixedRef obtain() {
        return (FixedRef) pool.obtain();
    }

    public void recycle() {
        pool.recycle(this);
    }

    public final neat.fixed.FixedPoint x = neat.fixed.FixedPoint.obtain(), y = neat.fixed.FixedPoint.obtain();

    /** The offset as a new pooled vector. */
    public neat.fixed.plane.Vec2 toOffset() {
        neat.fixed.plane.Vec2 v = neat.fixed.plane.Vec2.obtain();
        v.x.set(x);
        v.y.set(y);
        return v;
    }
}
