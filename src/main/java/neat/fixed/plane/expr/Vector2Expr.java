package neat.fixed.plane.expr;

import neat.fixed.plane.Vec2;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled 2D vector expression; it evaluates to a new vector of its value.
 */
public class Vector2Expr implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Vector2Expr.class);

    public final Vec2 value = Vec2.obtain();

    public static Vector2Expr obtain() {
        return (Vector2Expr) pool.obtain();
    }

    public Vec2 evaluate() {
        return value.copy();
    }

    public void free() {
        pool.release(this);
    }

    public void reset() {
        value.reset();
    }
}
