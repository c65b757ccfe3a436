package app.gfx.model;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled record of a named item of a scene.
 */
public class ItemSource extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(ItemSource.class);

    public static ItemSource obtain() {
        return (ItemSource) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }
}
