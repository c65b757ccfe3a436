/*
 * A pooled object with no instance state. Each instance is taken from, and returned to, a
 * class-wide ObjectPool that the static initializer creates after it sets nameKey.
 */
package app.pool;

import neat.util.PooledText;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

public class PooledDefault
    extends PooledObject
{
    /**
     * Puts this instance back in the shared pool; the caller must drop its reference.
     */
    public void recycle()
    {
        pool.put( this );
    }

    private static ObjectPool pool;

    /**
     * A static field, so one value is shared by every instance and is not reset by the pool.
     */
    public static transient PooledText _default;

    private static Class shadowClass;
    private static java.lang.String nameKey;

    static
    {
        // Decode the class name the pool is created for
        char[] chars = "".toCharArray();
        for( int _i = 0, _c = chars.length; _i < _c ;
        )
        {
            for( ; _i < _c; _i++ )
            {
                // Each character is XORed in place with a key picked by index mod 5.
                chars[_i] ^= (char) ( _i % 5 == 0 ? 0x1D : ( _i % 5 == 1 ? 0x02 : ( _i % 5 == 2 ? 0x3A : ( _i % 5 == 3 ? 0x76 : 0x48 ) ) ) );
            }
            _i = _c;
        }
        nameKey = new java.lang.String( chars ).intern();
        pool = new ObjectPool( PooledDefault.class );
    }

    /**
     * Takes from the same pool as obtain, but the result is typed as PooledObject.
     */
    public static PooledObject newShadow()
    {
        return (PooledObject) pool.take();
    }

    public static PooledDefault obtain()
    {
        return (PooledDefault) pool.take();
    }

    static java.lang.Class loadClass(java.lang.String s)
    {
        try
        {
            return java.lang.Class.forName( s );
        }
        catch( java.lang.ClassNotFoundException cnfe )
        {
            throw new java.lang.NoClassDefFoundError( cnfe.getMessage() );
        }
    }

}
