/*
 * Pooled effect node whose computePath builds a Layout box from up to five 3D point expressions.
 * fillLayer sets the position, strokeLayer the size, clipLayer and shadowLayer the min and max
 * corners, and glowLayer shifts the box. Every evaluated Vec3 is a temporary freed before
 * returning, and dispose frees the expressions themselves.
 */
package app.draw.shadow;

import app.draw.gfx.Layout;
import neat.core.pool.PooledObject;
import neat.fixed.space.Vec3;
import neat.fixed.space.expr.Point3Expr;
import neat.system.ObjectPool;

public class GradientLayer
extends EffectBase {

    private static ObjectPool pool;
    private static java.lang.Class cachedClass;
    private static java.lang.String className;
    static {
        {
            // XOR-decode the name of the class this pool hands out
            char[] chars = ("").toCharArray();
            for (int n = 0; n < chars.length; n++) {
                chars[n] = (char)(chars[n] ^ (n % 5 == 0 ? 'a' : n % 5 == 1 ? 'w' : n % 5 == 2 ? 'n' : n % 5 == 3 ? '*' : 'Y'));
            }
            className = new String(chars).intern();
            pool = new ObjectPool(GradientLayer.class);
        }
    }

    public Point3Expr fillLayer = null;
    public Point3Expr strokeLayer = null;
    public Point3Expr clipLayer = null;
    public Point3Expr shadowLayer = null;
    public Point3Expr glowLayer = null;

    public GradientLayer() {
        super();
    }

    /**
     * Returns a Layout from Layout.obtain to the caller.
     */
    public Layout computePath() {
        Layout c = Layout.obtain();
        Vec3 pb = fillLayer != null ? fillLayer.evaluate() : null;
        Vec3 sb = strokeLayer != null ? strokeLayer.evaluate() : null;
        Vec3 cb = clipLayer != null ? clipLayer.evaluate() : null;
        Vec3 rb = shadowLayer != null ? shadowLayer.evaluate() : null;
        Vec3 gb = glowLayer != null ? glowLayer.evaluate() : null;
        // The position falls back to a copy of the clip corner, then the shadow corner, then a
        // fresh Vec3. A copy is needed because pb and the corner are freed separately at the end.
        // The choice uses the corners as evaluated, before any corner is derived below.
        if (pb == null) {
            pb = (cb != null) ? cb.copy() :
                    (rb != null) ? rb.copy() :
                            Vec3.obtain();
        }
        c.setPosition(pb);
        // The size defaults to (1, 1, 1) when strokeLayer is unset.
        if (sb == null) {
            sb = Vec3.obtain();
            sb.x.set(1L);
            sb.y.set(1L);
            sb.z.set(1L);
        }
        if (cb == null && rb == null) {
            c.setSize(sb);
        }
        else {
            // derive the missing corner from the other one and the size
            if (cb == null) {
                // With shadow (10, 10, 10) and size (2, 3, 4), the min corner becomes (8, 7, 6).
                cb = rb.copy();
                cb.sub(sb);
            }
            else if (rb == null) {
                rb = cb.copy();
                rb.add(sb);
            }
            // The size was used only to derive a corner and is not passed to the Layout here, so
            // it is freed now and nulled to skip the free below.
            sb.free();
            sb = null;
        }
        if (cb != null && rb != null) {
            c.setCorners(cb, rb);
        }
        // Glow moves both corners by the same vector, so the size stays the same; update runs
        // after min and max change.
        if (gb != null) {
            c.min.add(gb);
            c.max.add(gb);
            c.update();
        }
        // Every local holds a distinct Vec3, so each free releases a separate object.
        if (pb != null) { pb.free(); }
        if (sb != null) { sb.free(); }
        if (cb != null) { cb.free(); }
        if (rb != null) { rb.free(); }
        if (gb != null) { gb.free(); }
        return c;
    }

    public void recycle() {
        pool.release(this);
    }

    public static PooledObject newShadow() {
        return (PooledObject)pool.obtain();
    }

    public static GradientLayer obtain() {
        return (GradientLayer)pool.obtain();
    }

    public void resetState() {
        super.resetState();
    }

    public void dispose() {
        if(fillLayer != null) {
            fillLayer.free();
            fillLayer = null;
        }
        if(strokeLayer != null) {
            strokeLayer.free();
            strokeLayer = null;
        }
        if(clipLayer != null) {
            clipLayer.free();
            clipLayer = null;
        }
        if(shadowLayer != null) {
            shadowLayer.free();
            shadowLayer = null;
        }
        if(glowLayer != null) {
            glowLayer.free();
            glowLayer = null;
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
