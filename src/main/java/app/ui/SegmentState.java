package app.ui;

import app.gfx.ViewComponent;
import neat.fixed.FixedPoint;
import neat.fixed.space.Vec3;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * The pooled state of one tracked point of a {@link TimedEffect}: its sprite (null for none), whether the
 * sprite animates, the time offset of its animation and its place relative to the effect.
 */
public class SegmentState implements Poolable {

    private static final ObjectPool pool = new ObjectPool(SegmentState.class);

    public ViewComponent sprite;
    public boolean animated;
    public final FixedPoint timeOffset = FixedPoint.obtain();
    public Vec3 placement;

    public static SegmentState obtain() {
        return (SegmentState) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public void reset() {
        sprite = null;
        animated = false;
        timeOffset.set(0L);
        placement = null;
    }
}
