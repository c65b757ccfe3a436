package app.scene.actor;

import neat.core.pool.PoolRef;
import neat.system.ObjectPool;

/**
 * A proxy that also names the two level images of the hint page it opens.
 */
public class ProxyBinding extends ProxyRef {

    private static final ObjectPool pool = new ObjectPool(ProxyBinding.class);

    public PoolRef firstImage = null;

    public PoolRef secondImage = null;

    public static ProxyBinding obtainBinding() {
        return (ProxyBinding) pool.obtain();
    }

    public void recycle() {
        pool.recycle(this);
    }

    public void clear() {
        if (firstImage != null) {
            firstImage.release();
            firstImage = null;
        }
        if (secondImage != null) {
            secondImage.release();
            secondImage = null;
        }
        super.clear();
    }
}
