/*
 * Pooled group node whose computeBounds turns up to four 2D vector expressions into an integer
 * Rect. fillShape gives a size, strokeShape the min corner, clipShape the max corner and
 * shadowShape an offset. A missing corner is derived from the other corner and the size; dispose
 * frees all four expressions.
 */
package app.draw.shadow;

import app.gfx.geom.Rect;
import neat.core.pool.PooledObject;
import neat.fixed.plane.Vec2;
import neat.fixed.plane.expr.Vector2Expr;
import neat.system.ObjectPool;

public class BoundsLayer
extends GroupBase {

    private static ObjectPool pool;
    private static java.lang.Class cachedClass;
    private static java.lang.String className;
    static {
        {
            // XOR-decode the name of the class this pool hands out
            char[] chars = ("").toCharArray();
            for (int n = 0; n < chars.length; n++) {
                chars[n] = (char)(chars[n] ^ (n % 5 == 0 ? 'H' : n % 5 == 1 ? '@' : n % 5 == 2 ? 'A' : n % 5 == 3 ? '0' : 'a'));
            }
            className = new String(chars).intern();
            pool = new ObjectPool(BoundsLayer.class);
        }
    }

    public Vector2Expr fillShape = null;
    public Vector2Expr strokeShape = null;
    public Vector2Expr clipShape = null;
    public Vector2Expr shadowShape = null;

    public BoundsLayer() {
        super();
    }

    /**
     * Each expression is evaluated once, truncated to long and then cast to int, which keeps only
     * the low 32 bits on overflow; each temporary Vec2 is freed right after it is read. The
     * returned Rect comes from Rect.obtain and passes to the caller.
     */
    public Rect computeBounds() {
        Rect r = Rect.obtain();
        // The size defaults to 1 by 1 when no fillShape is set, while both corners start at 0.
        int pw = 1;
        int ph = 1;
        if(fillShape != null) {
            Vec2 pb = fillShape.evaluate();
            pw = (int) pb.x.longValue();
            ph = (int) pb.y.longValue();
            pb.free();
        }
        int tw = 0;
        int th = 0;
        if(strokeShape != null) {
            Vec2 tb = strokeShape.evaluate();
            tw = (int) tb.x.longValue();
            th = (int) tb.y.longValue();
            tb.free();
        }
        int cw = 0;
        int ch = 0;
        if(clipShape != null) {
            Vec2 cb = clipShape.evaluate();
            cw = (int) cb.x.longValue();
            ch = (int) cb.y.longValue();
            cb.free();
        }
        if(fillShape != null) {
            if(strokeShape == null || clipShape == null) {
                if(strokeShape == null && clipShape == null) {
                    // Centres the box on the origin, and integer division rounds toward zero, so a
                    // size of 5 by 6 gives (-2, -3, 3, 3). Both corners are still 0 here, so the
                    // check below leaves this result in place.
                    int ox = -pw / 2;
                    int oy = -ph / 2;
                    r.set(ox, oy, ox + pw, oy + ph);
                }
                else if(strokeShape == null) {
                    // The min corner becomes clip minus size, so clip (10, 10) with size (4, 6)
                    // gives min (6, 4).
                    th = ch;
                    tw = cw;
                    th -= ph;
                    tw -= pw;
                }
                else if(clipShape == null) {
                    // The max corner becomes stroke plus size, so stroke (1, 2) with size (4, 6)
                    // gives max (5, 8).
                    ch = th;
                    cw = tw;
                    ch += ph;
                    cw += pw;
                }
            }
        }
        // The Rect is set only when the corners span a positive width and height; without
        // fillShape, stroke and clip are used as they are.
        if(tw < cw && th < ch) { r.set(tw, th, cw, ch); }
        if(shadowShape != null) {
            Vec2 sb = shadowShape.evaluate();
            // The offset shifts whatever the Rect holds at this point.
            r.offset((int) sb.x.longValue(), (int) sb.y.longValue());
            sb.free();
        }
        return r;
    }

    public void recycle() {
        pool.release(this);
    }

    public static PooledObject newShadow() {
        return (PooledObject)pool.obtain();
    }

    public static BoundsLayer obtain() {
        return (BoundsLayer)pool.obtain();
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
