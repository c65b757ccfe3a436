package app.scene.actor;

import neat.core.pool.PoolRef;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A config that stands for a page config: it names the page config it leads to, which the page that it opens
 * takes over, and that page gets the proxy as a signal.
 */
public class ProxyRef extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(ProxyRef.class);

    public PoolRef target = null;

    public static ProxyRef obtain() {
        return (ProxyRef) pool.obtain();
    }

    public void recycle() {
        pool.recycle(this);
    }

    public void clear() {
        if (target != null) {
            target.detach();
            target.release();
            target = null;
        }
        super.clear();
    }
}
