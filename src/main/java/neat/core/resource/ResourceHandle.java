/*
 * Hands out handles from one shared pool and takes them back through release; the handle carries
 * no state of its own.
 */
package neat.core.resource;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled handle on a resource.
 */
public class ResourceHandle implements Poolable {

    private static final ObjectPool pool = new ObjectPool(ResourceHandle.class);

    public static ResourceHandle obtain() {
        return (ResourceHandle) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }
}
