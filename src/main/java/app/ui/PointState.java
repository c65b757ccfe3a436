package app.ui;

import app.gfx.ViewComponent;
import neat.fixed.FixedPoint;
import neat.fixed.space.Vec3;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * The pooled state of one value segment of a {@link TimedEffect}: its sprite (null for none), the time
 * offset of its animation, its place relative to the effect, the range from its start to its end value,
 * the value it moves towards and the value it shows.
 */
public class PointState implements Poolable {

    private static final ObjectPool pool = new ObjectPool(PointState.class);

    public ViewComponent sprite;
    public final FixedPoint timeOffset = FixedPoint.obtain();
    public Vec3 placement;
    public FixedPoint startValue, endValue;
    public final FixedPoint targetValue = FixedPoint.obtain(), shownValue = FixedPoint.obtain();

    public static PointState obtain() {
        return (PointState) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public void reset() {
        sprite = null;
        timeOffset.set(0L);
        placement = null;
        startValue = endValue = null;
        targetValue.set(0L);
        shownValue.set(0L);
    }
}
