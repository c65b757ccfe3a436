/*
 * Holds a turn as its cosine and sine, set from an angle, and turns vectors in place with the
 * usual rotation formula.
 */
package neat.fixed.plane;

import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled turn in the plane by an angle in radians.
 */
public class Rotation implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Rotation.class);

    /**
     * reset sets these to 1 and 0, and the pool runs it on each hand-out, so a fresh rotation is
     * no turn at all.
     */
    private final FixedPoint cos = FixedPoint.obtain(), sin = FixedPoint.obtain();

    public static Rotation obtain() {
        return (Rotation) pool.obtain();
    }

    public void setAngle(FixedValue radians) {
        cos.set(radians).cos();
        sin.set(radians).sin();
    }

    /** Turns the vector by this rotation. */
    void apply(Vec2 v) {
        // The old coordinates are copied first because v.x is overwritten before v.y is worked
        // out; (1, 0) turned by a quarter turn gives x = 1·0 − 0·1 = 0 and y = 1·1 + 0·0 = 1.
        FixedPoint x = FixedPoint.copyOf(v.x), y = FixedPoint.copyOf(v.y), t = FixedPoint.obtain();
        v.x.set(x).multiply(cos).subtract(t.set(y).multiply(sin));
        v.y.set(x).multiply(sin).add(t.set(y).multiply(cos));
        x.release();
        y.release();
        t.release();
    }

    public void release() {
        pool.release(this);
    }

    public void reset() {
        cos.set(1L);
        sin.set(0L);
    }
}
