/*
 * Pooled render node with no instance state: obtain and newShadow both take an instance from the
 * class's static ObjectPool, and recycle returns it. It also declares _default, a static PathLayer
 * slot shared by the class.
 */
package app.draw.shadow;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

public class ColorShadow
extends RenderBase {

    private static ObjectPool pool;
    private static java.lang.Class cachedClass;
    private static java.lang.String className;
    static {
        {
            // XOR-decode the name of the class this pool hands out
            char[] chars = ("").toCharArray();
            for (int n = 0; n < chars.length; n++) {
                chars[n] = (char)(chars[n] ^ (n % 5 == 0 ? '\u001e' : n % 5 == 1 ? 'E' : n % 5 == 2 ? ' ' : n % 5 == 3 ? '6' : 'g'));
            }
            className = new String(chars).intern();
            pool = new ObjectPool(ColorShadow.class);
        }
    }

    public static transient PathLayer _default;

    public ColorShadow() {
        super();
    }

    public void recycle() {
        pool.release(this);
    }

    public static PooledObject newShadow() {
        return (PooledObject)pool.obtain();
    }

    /**
     * Casts the pooled object to ColorShadow, while newShadow returns the same kind of instance
     * typed as PooledObject.
     */
    public static ColorShadow obtain() {
        return (ColorShadow)pool.obtain();
    }

    /**
     * Wraps ClassNotFoundException as NoClassDefFoundError.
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
