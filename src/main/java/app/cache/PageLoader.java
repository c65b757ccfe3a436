/*
 * Loads a PageData for its Engine owner and stages page content to be attached to that owner
 * later. loadPage drops any previous page and asks the host service to load a path resolved
 * against the owner's background texture. It then creates the page from the handle's LoaderConfig,
 * using the source factory first and the fallback factory second. prepare stores a Context, an
 * optional effect Config and a pending item list taken from a LoadRequest, and onStop attaches
 * them through applyPending. getEntry and setEntry read and write values nested under slot and
 * sub-entry keys of the current page. Instances come from a shared ObjectPool, and clear releases
 * every pooled resource the loader holds.
 */
package app.cache;

import app.cache.data.Config;
import app.cache.data.Context;
import app.cache.data.LayerSet;
import app.cache.data.LoadRequest;
import app.cache.data.LoaderConfig;
import app.cache.data.PageData;
import app.cache.data.PropertyMap;
import app.cache.data.SlotEntry;
import app.cache.data.SubEntry;
import app.cache.data.TableFactory;
import app.view.Attachable;
import app.view.Lifecycle;
import app.view.base.ResourceView;
import neat.core.AccessPolicy;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;
import neat.util.PathResolver;
import neat.core.pool.ListBuilder;
import neat.core.pool.PooledObject;
import neat.core.pool.TextMap;
import neat.system.ObjectPool;
import neat.system.applet.AppletHost;

public class PageLoader
    extends PageCache
    implements Lifecycle
{
    private PageData page = null;
    private Context pageContent = null;
    private boolean preserve;
    private PooledText sourceKey = null;
    /**
     * Items built from a request's primary and secondary lists. It is allocated on first need and
     * cleared rather than reallocated on later prepare calls.
     */
    private PooledList pending = null;
    private Config effect = null;
    public volatile int priority = 50;
    /**
     * Passed with the page location to AccessPolicy.allows when Engine.sandboxed is set.
     */
    private int accessLevel;
    private static ObjectPool pool;
    private static final PooledText SLOTS_NAME;
    private static final PooledText SUBENTRIES_NAME;
    private static final PooledText LAYERS_NAME;
    private static final PooledText VALUES_NAME;

    public PageData currentPage()
    {
        return page;
    }

    public void loadPage()
    {
        // The old page is released before anything else, so a failure later in this method leaves
        // page null rather than stale.
        if( page != null )
        {
            page.release();
            page = null;
        }
        // The temporary path is released as soon as it has been resolved. The resolved text is
        // released after the host call.
        PooledText path = PooledText.of( loadArray[3] );
        PooledText resolved = PathResolver.resolve( path, owner.getBackgroundTexture() );
        path.release();
        // The host is asked to load only when the resolved path is non-empty.
        if( resolved.length() > 0 )
        {
            ( (AppletHost) owner.getService( AppletHost.SERVICE ) ).loadPage( resolved, true, 1 );
        }
        resolved.release();
        LoaderConfig config = (LoaderConfig) getHandle();
        if( config.source != null )
        {
            // Any Throwable from the source factory counts as having no page, and so does a
            // created object that is not a PageData. Either way the fallback still gets a chance.
            try
            {
                PooledObject created = config.source.create();
                if( created instanceof PageData )
                {
                    page = (PageData) created;
                }
            }
            catch( Throwable e )
            {
                page = null;
            }
        }
        if( page == null && config.fallback != null )
        {
            // The fallback result is cast without a check, so a non-PageData object here raises
            // ClassCastException rather than the message below.
            page = (PageData) config.fallback.create();
        }
        if( page == null )
        {
            throw new RuntimeException( loadArray[4] );
        }
        copyLabels();
    }

    // Fills labels the page does not define with copies of the engine's labels
    private void copyLabels()
    {
        if( page != null )
        {
            if( page.primaryLabel == null )
            {
                PooledText label = owner.getTopTexture();
                if( label != null )
                {
                    // The page keeps the result of copy() rather than the engine's own label
                    // object.
                    page.primaryLabel = label.copy();
                }
            }
            if( page.secondaryLabel == null )
            {
                PooledText label = owner.getBottomTexture();
                if( label != null )
                {
                    page.secondaryLabel = label.copy();
                }
            }
        }
    }

    /**
     * Stages a request for the next onStop. The old context is released and a new one is created;
     * a non-Context result throws. The returned value is always true, because failures throw
     * instead. Items are appended primary first, then secondary. The effect is replaced only when
     * the request carries one, and the old effect is released only after the new one passes the
     * type check.
     */
    boolean prepare( LoadRequest request )
    {
        if( pageContent != null )
        {
            pageContent.release();
        }
        PooledObject created = request.create();
        if( !( created instanceof Context ) )
        {
            throw new RuntimeException( loadArray[0] + request );
        }
        pageContent = (Context) created;
        preserve = request.preserve;
        if( request.primaryItems != null || request.secondaryItems != null )
        {
            // A pending list kept from an earlier request is emptied, so items from two requests
            // never mix.
            if( pending != null )
            {
                pending.clear();
            }
            else
            {
                pending = PooledList.obtain();
            }
            if( request.primaryItems != null )
            {
                AppletHost host = (AppletHost) owner.getService( AppletHost.SERVICE );
                ListBuilder builder = ListBuilder.obtain();
                // The builder is released right after build. The resulting list is copied into
                // pending item by item, then the list and its iterator are released.
                PooledList items = builder.build( host, owner.getBackgroundTexture(), request.primaryItems );
                builder.release();
                PooledIterator iterator = items.iterator();
                while( iterator.hasNext() )
                {
                    pending.add( iterator.next() );
                }
                iterator.release();
                items.release();
            }
            if( request.secondaryItems != null )
            {
                AppletHost host = (AppletHost) owner.getService( AppletHost.SERVICE );
                ListBuilder builder = ListBuilder.obtain();
                PooledList items = builder.build( host, owner.getBackgroundTexture(), request.secondaryItems );
                builder.release();
                PooledIterator iterator = items.iterator();
                while( iterator.hasNext() )
                {
                    pending.add( iterator.next() );
                }
                iterator.release();
                items.release();
            }
        }
        if( request.effect != null )
        {
            PooledObject createdEffect = request.effect.create();
            if( !( createdEffect instanceof Config ) )
            {
                throw new RuntimeException( loadArray[0] + createdEffect );
            }
            if( effect != null )
            {
                effect.release();
            }
            effect = (Config) createdEffect;
        }
        return true;
    }

    /**
     * Hands staged content to the owner. activateRenderer is called before attach. pageContent is
     * nulled right after attach, because the owner now holds it, and this happens even if the
     * check that follows throws.
     */
    private void applyPending()
    {
        if( pageContent != null )
        {
            owner.activateRenderer( this );
            Attachable view = owner.attach( pageContent );
            pageContent = null;
            if( !( view instanceof PageHandler ) )
            {
                throw new RuntimeException( loadArray[2] + view );
            }
            PageHandler handler = (PageHandler) view;
            if( effect != null )
            {
                // The handler receives the effect before it is released and nulled, so each effect
                // is applied at most once.
                handler.applyConfig( effect );
                effect.release();
                effect = null;
            }
        }
        // Only an empty pending list is released here. A list that still holds items is kept.
        if( pending != null && pending.isEmpty() )
        {
            pending.release();
            pending = null;
        }
    }

    /**
     * Outside sandbox mode every page is permitted. Inside it, a page without a location is
     * refused, and any exception from the policy check also means refusal.
     */
    public final boolean isPermitted()
    {
        if( Engine.sandboxed )
        {
            PageData pageData = currentPage();
            if( pageData.location == null )
            {
                return false;
            }
            try
            {
                return AccessPolicy.allows( pageData.location.toString(), accessLevel );
            }
            catch( Throwable e )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the value without creating anything, so a read never allocates the page's slot
     * tables. A null property, a missing level or a missing value map all give null.
     */
    public PooledText getEntry( PooledText key, PooledText slot, PooledText property )
    {
        if( property == null )
        {
            return null;
        }
        LayerSet entry = getOrCreateEntry( key, slot, false );
        if( entry == null )
        {
            return null;
        }
        if( entry.values == null )
        {
            return null;
        }
        return entry.values.get( property );
    }

    /**
     * Returns true only when the stored map actually changed. A null value removes the property.
     * Setting the same value again returns false; a different value replaces the old entry. For
     * example, property p holding x: setting x gives false, setting y removes x and stores copies
     * of p and y, setting null removes p. Note that the intermediate levels are created even when
     * the call ends up returning false.
     */
    public boolean setEntry( PooledText key, PooledText slot, PooledText property, PooledText value )
    {
        if( property == null )
        {
            return false;
        }
        LayerSet entry = getOrCreateEntry( key, slot, true );
        if( entry == null )
        {
            return false;
        }
        if( entry.values == null )
        {
            if( value == null )
            {
                return false;
            }
            entry.values = TextMap.obtain();
            entry.values.setName( VALUES_NAME );
        }
        int index = entry.values.indexOf( property );
        if( value == null )
        {
            if( index < 0 )
            {
                return false;
            }
            entry.values.removeAt( index );
        }
        else
        {
            if( index >= 0 )
            {
                if( value.equals( entry.values.valueAt( index ) ) )
                {
                    return false;
                }
                entry.values.removeAt( index );
            }
            entry.values.put( property.copy(), value.copy() );
        }
        return true;
    }

    // Walks page -> slot -> sub-entry; missing levels are only created when create is set
    private LayerSet getOrCreateEntry( PooledText key, PooledText slot, boolean create )
    {
        PageData pageData = currentPage();
        // Each missing level gets a pooled container named with one of the static names, so
        // created tables are always labeled the same way.
        if( pageData.slots == null )
        {
            if( !create )
            {
                return null;
            }
            pageData.slots = TableFactory.obtain();
            pageData.slots.setName( SLOTS_NAME );
        }
        SlotEntry slotEntry = (SlotEntry) pageData.slots.get( key );
        if( slotEntry == null )
        {
            if( !create )
            {
                return null;
            }
            slotEntry = SlotEntry.obtain();
            slotEntry.setName( key );
            // The table key is a copy, while setName receives the caller's key object.
            pageData.slots.put( key.copy(), slotEntry );
        }
        // The slot's own layers are required even when a sub-entry is requested, so a read fails
        // when they are missing.
        if( slotEntry.layers == null )
        {
            if( !create )
            {
                return null;
            }
            slotEntry.layers = LayerSet.obtain();
            slotEntry.layers.setName( LAYERS_NAME );
        }
        if( slot == null )
        {
            return slotEntry.layers;
        }
        if( slotEntry.subEntries == null )
        {
            if( !create )
            {
                return null;
            }
            slotEntry.subEntries = PropertyMap.obtain();
            slotEntry.subEntries.setName( SUBENTRIES_NAME );
        }
        SubEntry subEntry = (SubEntry) slotEntry.subEntries.get( slot );
        if( subEntry == null )
        {
            if( !create )
            {
                return null;
            }
            subEntry = SubEntry.obtain();
            subEntry.setName( slot );
            slotEntry.subEntries.put( slot.copy(), subEntry );
            // A new sub-entry gets its layers at once. That is why there is no later null check on
            // subEntry.layers.
            subEntry.layers = LayerSet.obtain();
            subEntry.layers.setName( LAYERS_NAME );
        }
        return subEntry.layers;
    }

    public void onReady()
    {
    }

    /**
     * super.bindHandle has already required a PageConfig, so the view must pass both the
     * PageConfig and the LoaderConfig check.
     */
    protected void bindHandle( ResourceView resourceView )
    {
        super.bindHandle( resourceView );
        if( !( resourceView instanceof LoaderConfig ) )
        {
            throw new RuntimeException( loadArray[1] + resourceView );
        }
    }

    /**
     * The page loads only after the superclass has finished its own load step.
     */
    protected void onLoad()
    {
        super.onLoad();
        loadPage();
    }

    public void onIdle()
    {
    }

    /**
     * Staged content from prepare is attached here, not in prepare itself.
     */
    public void onStop( int delta )
    {
        applyPending();
    }

    public static PageLoader getInstance()
    {
        return (PageLoader) pool.take();
    }

    /**
     * Returns this instance to the shared pool; callers must not use it afterwards.
     */
    public void release()
    {
        pool.put( this );
    }

    public void reset()
    {
        super.reset();
    }

    /**
     * Releases and nulls each pooled member, so an instance reused from the pool starts with no
     * page, content, effect or pending items. super.clear also drops owner.
     */
    public void clear()
    {
        super.clear();
        if( page != null )
        {
            page.release();
            page = null;
        }
        if( sourceKey != null )
        {
            sourceKey.release();
            sourceKey = null;
        }
        if( pending != null )
        {
            // The list is emptied before it goes back to its pool.
            pending.clear();
            pending.release();
            pending = null;
        }
        if( pageContent != null )
        {
            pageContent.release();
            pageContent = null;
        }
        if( effect != null )
        {
            effect.release();
            effect = null;
        }
    }

    private static java.lang.Class shadowClass;

    /**
     * Six message and path strings, each passed through xorChars and then xorString when the class
     * is initialized. Indices 0 through 4 are read in this class.
     */
    private static java.lang.String[] loadArray =
        {
            xorString( xorChars( "" ) ), xorString( xorChars( "" ) ), xorString( xorChars( "" ) ), xorString( xorChars( "" ) ), xorString( xorChars( "" ) ), xorString( xorChars( "" ) )
        };

    /**
     * The table names are decoded the same way and wrapped as PooledText. The pool is created
     * last.
     */
    static
    {
        SLOTS_NAME = PooledText.of( xorString( xorChars( "" ) ) );
        SUBENTRIES_NAME = PooledText.of( xorString( xorChars( "" ) ) );
        LAYERS_NAME = PooledText.of( xorString( xorChars( "" ) ) );
        VALUES_NAME = PooledText.of( xorString( xorChars( "" ) ) );
        pool = new ObjectPool( PageLoader.class );
    }

    /**
     * Turns a missing class into a NoClassDefFoundError that carries the same message.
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

    // Single-character strings get an extra mask on their only character
    private static char[] xorChars(java.lang.String s)
    {
        char[] chars = s.toCharArray();
        if( chars.length == 1 )
        {
            // The result is XORed again in xorString, so a one-character string gets both masks.
            chars[0] ^= (char) 0x78;
        }
        return chars;
    }

    /**
     * XORs in place with a key that repeats every five positions. For example, index 7 uses the
     * entry for 7 mod 5 = 2, which is 0x33. The outer loop runs the inner loop once and then sets
     * _i to _c to exit.
     */
    private static java.lang.String xorString(char[] array)
    {
        for( int _i = 0, _c = array.length; _i < _c ;
        )
        {
            for( ; _i < _c; _i++ )
            {
                array[_i] ^= (char) ( _i % 5 == 0 ? 0x69 : ( _i % 5 == 1 ? 0x64 : ( _i % 5 == 2 ? 0x33 : ( _i % 5 == 3 ? 0x47 : 0x78 ) ) ) );
            }
            _i = _c;
        }
        return new java.lang.String( array ).intern();
    }
}
