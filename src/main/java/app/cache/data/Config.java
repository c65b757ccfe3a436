package app.cache.data;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * The effect config that a page is shown with.
 */
public class Config extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(Config.class);

    public static Config obtain() {
        return (Config) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }
}
