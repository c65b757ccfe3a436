/*
 * A pooled holder of a label and an index. reset restores the index, clear releases the label, and
 * recycle puts the instance back in a class-wide ObjectPool that the static initializer builds.
 */
package app.pool;

import neat.util.PooledText;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

public class PooledHandle
    extends PooledObject
{
    /**
     * Owned by this holder and released in clear, so callers that keep a label past clear must
     * take their own copy.
     */
    public PooledText label = null;
    public int index;

    public void recycle()
    {
        pool.put( this );
    }

    /**
     * Only index is restored here. The label is left for clear to release.
     */
    public void reset()
    {
        super.reset();
        index = 0;
    }

    public void clear()
    {
        super.clear();
        if( label != null )
        {
            label.release();
            label = null;
        }
    }

    public static PooledObject newShadow()
    {
        return (PooledObject) pool.take();
    }

    /**
     * The returned instance may have been used before; state left over from that use depends on
     * how the pool calls reset and clear.
     */
    public static PooledHandle obtain()
    {
        return (PooledHandle) pool.take();
    }

    private static ObjectPool pool;

    private static Class shadowClass;
    private static java.lang.String nameKey;

    /**
     * nameKey is set before the pool is created, using an in-place XOR with a five-value key
     * chosen by index mod 5.
     */
    static
    {
        // Decode the class name the pool is created for
        char[] chars = "".toCharArray();
        for( int _i = 0, _c = chars.length; _i < _c ;
        )
        {
            for( ; _i < _c; _i++ )
            {
                chars[_i] ^= (char) ( _i % 5 == 0 ? 0x3A : ( _i % 5 == 1 ? 0x64 : ( _i % 5 == 2 ? 0x3E : ( _i % 5 == 3 ? 0x1B : 0x61 ) ) ) );
            }
            _i = _c;
        }
        nameKey = new java.lang.String( chars ).intern();
        pool = new ObjectPool( PooledHandle.class );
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
