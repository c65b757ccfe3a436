/*
 * Holds a point in space as three pooled fixed-point coordinates, with in-place arithmetic that
 * returns the vector itself for chaining. copy and length draw new pooled objects, and their
 * callers own and give back what comes out; set, scale, add and sub change only this vector's
 * coordinates.
 */
package neat.fixed.space;

import neat.fixed.FixedPoint;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled 3D vector or point of fixed-point coordinates.
 */
public class Vec3 implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Vec3.class);

    public final FixedPoint x = FixedPoint.obtain();

    public final FixedPoint y = FixedPoint.obtain();

    public final FixedPoint z = FixedPoint.obtain();

    public static Vec3 obtain() {
        return (Vec3) pool.obtain();
    }

    /**
     * A new vector from the pool, which the caller frees.
     */
    public Vec3 copy() {
        Vec3 copy = obtain();
        copy.x.set(x);
        copy.y.set(y);
        copy.z.set(z);
        return copy;
    }

    public Vec3 set(long x, long y, long z) {
        this.x.set(x);
        this.y.set(y);
        this.z.set(z);
        return this;
    }

    public Vec3 set(Vec3 other) {
        x.set(other.x);
        y.set(other.y);
        z.set(other.z);
        return this;
    }

    /** Multiplies each coordinate by the factor. */
    public Vec3 scale(neat.fixed.FixedValue factor) {
        x.multiply(factor);
        y.multiply(factor);
        z.multiply(factor);
        return this;
    }

    /** The length, as a new pooled value. */
    public FixedPoint length() {
        // A new value from the pool that the caller releases; for (3, 4, 0) the length is 5.
        return FixedPoint.obtain().hypot(x, y, z);
    }

    /**
     * True only when all three coordinates are zero; a vector fresh from the pool passes, since
     * reset runs on each hand-out.
     */
    public boolean isZero() {
        return x.isZero() && y.isZero() && z.isZero();
    }

    public Vec3 add(Vec3 other) {
        x.add(other.x);
        y.add(other.y);
        z.add(other.z);
        return this;
    }

    public Vec3 sub(Vec3 other) {
        x.subtract(other.x);
        y.subtract(other.y);
        z.subtract(other.z);
        return this;
    }

    public FixedPoint getX() {
        return x;
    }

    public FixedPoint getY() {
        return y;
    }

    public FixedPoint getZ() {
        return z;
    }

    /**
     * free and release do the same thing, so either one gives the vector back.
     */
    public void free() {
        pool.release(this);
    }

    public void release() {
        free();
    }

    public void reset() {
        x.set(0L);
        y.set(0L);
        z.set(0L);
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
