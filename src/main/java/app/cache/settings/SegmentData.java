package app.cache.settings;

import neat.core.pool.PooledObject;
import neat.fixed.source.FixedSource;
import neat.fixed.space.Vec3;
import neat.system.ObjectPool;

/**
 * The pooled record of a value segment of a timed effect: the record of its sprite (null for none), its
 * time offset, its place relative to the effect and the values it runs from and to.
 */
public class SegmentData extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(SegmentData.class);

    public PooledObject sprite;
    public long timeOffset;
    public Vec3 placement;
    public FixedSource start, end;

    public static SegmentData obtain() {
        return (SegmentData) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }

    public void resetState() {
        sprite = null;
        timeOffset = 0;
        placement = null;
        start = end = null;
    }
}
