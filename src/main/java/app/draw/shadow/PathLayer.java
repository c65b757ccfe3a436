/*
 * Pooled group node whose computePath turns fillShape, strokeShape, clipShape and shadowShape into
 * a Canvas holding a position and either a size or a pair of corners. measureBounds turns that
 * Canvas into a Rect, and dispose frees the four expressions.
 */
package app.draw.shadow;

import app.draw.gfx.Canvas;
import app.gfx.geom.Rect;
import neat.core.pool.PooledObject;
import neat.fixed.plane.Vec2;
import neat.fixed.plane.expr.Vector2Expr;
import neat.system.ObjectPool;

public class PathLayer
extends GroupBase {

    private static ObjectPool pool;
    private static java.lang.Class cachedClass;
    private static java.lang.String className;
    static {
        {
            // XOR-decode the name of the class this pool hands out
            char[] chars = ("").toCharArray();
            for (int n = 0; n < chars.length; n++) {
                chars[n] = (char)(chars[n] ^ (n % 5 == 0 ? '+' : n % 5 == 1 ? '\t' : n % 5 == 2 ? '9' : n % 5 == 3 ? 'U' : '%'));
            }
            className = new String(chars).intern();
            pool = new ObjectPool(PathLayer.class);
        }
    }

    public Vector2Expr fillShape = null;
    public Vector2Expr strokeShape = null;
    public Vector2Expr clipShape = null;
    public Vector2Expr shadowShape = null;

    public PathLayer() {
        super();
    }

    /**
     * The Canvas comes from Canvas.obtain and passes to the caller; every evaluated Vec2 temporary
     * is freed before returning.
     */
    public Canvas computePath() {
        Canvas c = Canvas.obtain();
        Vec2 pb = fillShape != null ? fillShape.evaluate() : null;
        Vec2 sb = strokeShape != null ? strokeShape.evaluate() : null;
        Vec2 cb = clipShape != null ? clipShape.evaluate() : null;
        Vec2 rb = shadowShape != null ? shadowShape.evaluate() : null;
        // The position uses fillShape, else a copy of the clip corner, else a copy of the shadow
        // corner, else a fresh Vec2, chosen before any corner is derived.
        if (pb == null) {
            pb = (cb != null) ? cb.copy() :
                    (rb != null) ? rb.copy() :
                            Vec2.obtain();
        }
        c.setPosition(pb);
        // The default size is (1, 1).
        if (sb == null) {
            sb = Vec2.obtain();
            sb.x.set(1L);
            sb.y.set(1L);
        }
        // When neither corner is given, the Canvas gets only a position and a size.
        if (cb == null && rb == null) {
            c.setSize(sb);
        }
        else {
            // derive the missing corner from the other one and the size
            if (cb == null) {
                cb = rb.copy();
                cb.sub(sb);
            }
            else if (rb == null) {
                // For example, clip (3, 4) with size (2, 5) gives the max corner (5, 9).
                rb = cb.copy();
                rb.add(sb);
            }
            // Freed and nulled here so the cleanup below does not free it a second time.
            sb.free();
            sb = null;
        }
        if (cb != null && rb != null) {
            c.setCorners(cb, rb);
        }
        if (pb != null) { pb.free(); }
        if (sb != null) { sb.free(); }
        if (cb != null) { cb.free(); }
        if (rb != null) { rb.free(); }
        return c;
    }

    /**
     * Builds a full Canvas only to convert it and then frees it; the Rect goes to the caller.
     */
    public Rect measureBounds() {
        Canvas c = computePath();
        Rect r = c.toRect();
        c.free();
        return r;
    }

    public void recycle() {
        pool.release(this);
    }

    public static PooledObject newShadow() {
        return (PooledObject)pool.obtain();
    }

    public static PathLayer obtain() {
        return (PathLayer)pool.obtain();
    }

    public void resetState() {
        super.resetState();
    }

    public void dispose() {
        if(fillShape != null) {
            fillShape.free();
            fillShape = null;
        }
        if(strokeShape != null) {
            strokeShape.free();
            strokeShape = null;
        }
        if(clipShape != null) {
            clipShape.free();
            clipShape = null;
        }
        if(shadowShape != null) {
            shadowShape.free();
            shadowShape = null;
        }
        super.dispose();
    }

    static java.lang.Class loadClass(java.lang.String name) {
        try {
            return java.lang.Class.forName(name);
        }
        catch(java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
