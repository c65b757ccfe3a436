package app.cache.data;

import neat.common.pool.Node;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.PooledList;

/**
 * A page change that a scene asks the loader for: the new page's context, the names of the items it needs,
 * and the effect config it is shown with.
 */
public class LoadRequest extends Node {

    private static final ObjectPool pool = new ObjectPool(LoadRequest.class);

    /** Makes the new page's context. */
    public Source content;

    public boolean preserve;

    /** Names of the items the page needs, or null. */
    public PooledList primaryItems;

    public PooledList secondaryItems;

    /** Makes the effect config, or null. */
    public Source effect;

    public static LoadRequest obtain() {
        return (LoadRequest) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public PooledObject create() {
        return content.create();
    }

    public void clear() {
        super.clear();
        content = null;
        effect = null;
        primaryItems = null;
        secondaryItems = null;
        preserve = false;
    }
}
