/*
 * A pooled record of layout, selection and display values with two owned texts, label and caption.
 * Instances come from and go back to a class-wide ObjectPool. reset gives some fields sentinel
 * values and leaves the rest as they were, and clear releases both texts.
 */
package app.pool;

import neat.util.PooledText;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

public class PooledState
    extends PooledObject
{
    public PooledText label = null;
    public int value;
    public int flags;
    public int selection;
    public int position;
    public int counter;
    public int height;
    public int width;
    public int anchor;
    public int length;
    public float scale;
    public float weight;
    public int mode;
    public boolean enabled;
    public boolean dirty;
    /**
     * Like label, released and nulled in clear.
     */
    public PooledText caption = null;

    public void recycle()
    {
        pool.put( this );
    }

    /**
     * Sets -1 sentinels on selection, anchor, scale and mode, zeroes counter, and sets both flags
     * to false. value, flags, position, height, width, length and weight keep their previous
     * values across this call.
     */
    public void reset()
    {
        super.reset();
        selection = -1;
        counter = 0;
        anchor = -1;
        scale = -1;
        mode = -1;
        enabled = false;
        dirty = false;
    }

    /**
     * Both owned texts are released and nulled, so the next user of a pooled instance does not see
     * them.
     */
    public void clear()
    {
        super.clear();
        if( label != null )
        {
            label.release();
            label = null;
        }
        if( caption != null )
        {
            caption.release();
            caption = null;
        }
    }

    public static PooledObject newShadow()
    {
        return (PooledObject) pool.take();
    }

    public static PooledState obtain()
    {
        return (PooledState) pool.take();
    }

    private static ObjectPool pool;
    /**
     * Static, so the count is shared by all instances and survives reset and clear.
     */
    public static int sharedCount;
    private static Class shadowClass;
    private static java.lang.String nameKey;

    /**
     * nameKey comes from an in-place XOR with a key that cycles by index mod 5. The pool is
     * created after it.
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
                chars[_i] ^= (char) ( _i % 5 == 0 ? 0x6C : ( _i % 5 == 1 ? 0x16 : ( _i % 5 == 2 ? 0x5F : ( _i % 5 == 3 ? 0x4B : 0x6E ) ) ) );
            }
            _i = _c;
        }
        nameKey = new java.lang.String( chars ).intern();
        pool = new ObjectPool( PooledState.class );
    }

    /**
     * A missing class surfaces as NoClassDefFoundError with the original message.
     */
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
