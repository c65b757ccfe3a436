package app.cache.data;

import neat.core.pool.PooledObject;
import neat.core.pool.TextMap;
import neat.system.ObjectPool;

/**
 * The values that a page's store holds at one place, by property.
 */
public class LayerSet extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(LayerSet.class);

    public TextMap values;

    public static LayerSet obtain() {
        return (LayerSet) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public void clear() {
        super.clear();
        if (values != null) {
            values.release();
            values = null;
        }
    }
}
