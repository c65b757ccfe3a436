package app.ui;

import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled pointer target of the game screen, held by a {@link PooledHolder}.
 */
public class Cursor implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Cursor.class);

    /** The path the cursor runs on. */
    public LayerRenderer sampler;

    /** The layer the cursor moves on. */
    public SceneLayer layer;

    /** The cursor's radius. */
    public final FixedPoint radius = FixedPoint.obtain();

    /** The steps the cursor has yet to go. */
    public int pending;

    public int countPending() {
        return pending;
    }

    public LayerRenderer getSampler() {
        return sampler;
    }

    public SceneLayer getLayer() {
        return layer;
    }

    public FixedValue getRadius() {
        return radius;
    }

    public static Cursor obtain() {
        return (Cursor) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }
}
