/*
 * Base for page views owned by an Engine. Binding a handle requires a PageConfig, and the page
 * count is copied from it. Clearing drops the owner reference. Subclasses supply release, which
 * decides where a finished instance goes.
 */
package app.cache;

import app.cache.data.PageConfig;
import app.view.Attachable;
import app.view.base.ResourceView;

public abstract class PageCache
    extends Attachable
{
    /**
     * Set through the package-private setOwner and reset to null by clear, so subclasses can only
     * use it between those two calls.
     */
    protected Engine owner = null;
    private int pageCount;
    public static int cacheSize;

    private static java.lang.String errorPrefix;

    /**
     * Builds errorPrefix by XORing each character in place with a five-value key chosen by index
     * mod 5, then interning the result.
     */
    static
    {
        char[] chars = "".toCharArray();
        for( int _i = 0, _c = chars.length; _i < _c ;
        )
        {
            for( ; _i < _c; _i++ )
            {
                chars[_i] ^= (char) ( _i % 5 == 0 ? 0x5F : ( _i % 5 == 1 ? 0x72 : ( _i % 5 == 2 ? 0x7A : ( _i % 5 == 3 ? 0x05 : 0x40 ) ) ) );
            }
            _i = _c;
        }
        errorPrefix = new java.lang.String( chars ).intern();
    }

    public int getPageCount()
    {
        return pageCount;
    }

    void setOwner( Engine engine )
    {
        owner = engine;
    }

    protected void bindHandle( ResourceView resourceView )
    {
        super.bindHandle( resourceView );
        // The check runs after super.bindHandle, so the superclass has already bound the view by
        // the time a non-PageConfig view is rejected.
        if( !( resourceView instanceof PageConfig ) )
        {
            throw new RuntimeException( errorPrefix + resourceView );
        }
        pageCount = ( (PageConfig) resourceView ).pageCount;
    }

    public abstract void release();

    public void reset()
    {
        super.reset();
    }

    public void clear()
    {
        super.clear();
        owner = null;
    }
}
