package neat.fixed.space.expr;

import neat.fixed.space.Vec3;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled 3D vector expression; it evaluates to a new vector of its value.
 */
public class Point3Expr implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Point3Expr.class);

    public final Vec3 value = Vec3.obtain();

    public static Point3Expr obtain() {
        return (Point3Expr) pool.obtain();
    }

    public Vec3 evaluate() {
        return value.copy();
    }

    public void free() {
        pool.release(this);
    }

    public void reset() {
        value.reset();
    }
}
