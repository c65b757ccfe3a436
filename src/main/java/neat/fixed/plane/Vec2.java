/*
 * Holds a plane point as two pooled fixed-point coordinates and offers in-place arithmetic that
 * returns the same vector for chaining. copy is the one method here that draws a new vector from
 * the pool, and the caller then frees it.
 */
package neat.fixed.plane;

import neat.fixed.FixedPoint;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled 2D vector or point of fixed-point coordinates.
 */
public class Vec2 implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Vec2.class);

    public final FixedPoint x = FixedPoint.obtain();

    public final FixedPoint y = FixedPoint.obtain();

    public static Vec2 obtain() {
        return (Vec2) pool.obtain();
    }

    /**
     * The caller owns the copy and gives it back with free or release.
     */
    public Vec2 copy() {
        Vec2 copy = obtain();
        copy.x.set(x);
        copy.y.set(y);
        return copy;
    }

    public Vec2 set(long x, long y) {
        this.x.set(x);
        this.y.set(y);
        return this;
    }

    /** Multiplies each coordinate by the factor. */
    public Vec2 scale(neat.fixed.FixedValue factor) {
        x.multiply(factor);
        y.multiply(factor);
        return this;
    }

    /** Turns this vector by the rotation. */
    public Vec2 rotate(Rotation rotation) {
        // Rotation's apply is visible only inside this package, so outside code turns a vector
        // through this method.
        rotation.apply(this);
        return this;
    }

    public Vec2 add(Vec2 other) {
        x.add(other.x);
        y.add(other.y);
        return this;
    }

    public Vec2 sub(Vec2 other) {
        x.subtract(other.x);
        y.subtract(other.y);
        return this;
    }

    public FixedPoint getX() {
        return x;
    }

    public FixedPoint getY() {
        return y;
    }

    public void free() {
        pool.release(this);
    }

    public void release() {
        free();
    }

    /**
     * The pool runs this on every hand-out, so an obtained vector starts at (0, 0).
     */
    public void reset() {
        x.set(0L);
        y.set(0L);
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
