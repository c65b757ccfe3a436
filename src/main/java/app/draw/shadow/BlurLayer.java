/*
 * Pooled effect node holding four optional 3D point expressions. Instances come from a static
 * ObjectPool through obtain or newShadow and go back through recycle. dispose frees each held
 * expression before the base class teardown runs.
 */
package app.draw.shadow;

import neat.core.pool.PooledObject;
import neat.fixed.space.expr.Point3Expr;
import neat.system.ObjectPool;

public class BlurLayer
extends EffectBase {

    private static ObjectPool pool;
    private static java.lang.Class cachedClass;
    private static java.lang.String className;
    static {
        {
            // XOR-decode the name of the class this pool hands out
            char[] chars = ("").toCharArray();
            for (int n = 0; n < chars.length; n++) {
                chars[n] = (char)(chars[n] ^ (n % 5 == 0 ? ':' : n % 5 == 1 ? '\u0016' : n % 5 == 2 ? 'B' : n % 5 == 3 ? 'V' : 'T'));
            }
            className = new String(chars).intern();
            // The pool is built once, when the class initializes, so every obtain, newShadow and
            // recycle call for this class shares it.
            pool = new ObjectPool(BlurLayer.class);
        }
    }

    public Point3Expr fillLayer = null;
    public Point3Expr strokeLayer = null;
    public Point3Expr clipLayer = null;
    public Point3Expr shadowLayer = null;

    public BlurLayer() {
        super();
    }

    public void recycle() {
        pool.release(this);
    }

    /**
     * Returns the same pooled instance that obtain does, typed as PooledObject for callers that
     * only need the base type.
     */
    public static PooledObject newShadow() {
        return (PooledObject)pool.obtain();
    }

    public static BlurLayer obtain() {
        return (BlurLayer)pool.obtain();
    }

    public void resetState() {
        super.resetState();
    }

    /**
     * Each non-null expression is freed and its field cleared, so a second dispose or a later
     * reuse from the pool cannot free the same expression twice; super.dispose runs last.
     */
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
        super.dispose();
    }

    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError and keeps
     * only the message.
     */
    static java.lang.Class loadClass(java.lang.String name) {
        try {
            return java.lang.Class.forName(name);
        }
        catch(java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
