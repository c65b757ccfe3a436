package app.cache.settings;

import neat.core.pool.PooledObject;
import neat.fixed.space.Vec3;
import neat.system.ObjectPool;

/**
 * The pooled record of a tracked point of a timed effect: the record of its sprite (null for none),
 * whether the sprite animates, its time offset and its place relative to the effect.
 */
public class PointData extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(PointData.class);

    public PooledObject sprite;
    public boolean animated;
    public long timeOffset;
    public Vec3 placement;

    public static PointData obtain() {
        return (PointData) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }

    public void resetState() {
        sprite = null;
        animated = false;
        timeOffset = 0;
        placement = null;
    }
}
