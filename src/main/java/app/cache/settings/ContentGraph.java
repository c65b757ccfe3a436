package app.cache.settings;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.ObjectMap;
import neat.util.PooledIterator;
import neat.util.PooledText;

/**
 * The pooled node graph of the board's tiles: each node's record ({@link ListState}) by its key.
 */
public class ContentGraph extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(ContentGraph.class);

    private final ObjectMap nodes = ObjectMap.obtain();

    public static ContentGraph obtain() {
        return (ContentGraph) pool.obtain();
    }

    public void put(PooledText key, ListState node) {
        nodes.put(key, node);
    }

    /** The keys of the nodes. */
    public PooledIterator keys() {
        return nodes.iterator();
    }

    public Object get(PooledText key) {
        return nodes.get(key);
    }

    public void recycle() {
        pool.release(this);
    }

    public void clear() {
        nodes.clear();
        super.clear();
    }
}
