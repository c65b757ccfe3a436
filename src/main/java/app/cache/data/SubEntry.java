package app.cache.data;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * An entry of a page's store under a key and a slot: its set of values.
 */
public class SubEntry extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(SubEntry.class);

    public LayerSet layers;

    public static SubEntry obtain() {
        return (SubEntry) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public void clear() {
        super.clear();
        if (layers != null) {
            layers.release();
            layers = null;
        }
    }
}
