package app.ui.config;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * The pooled record a controller of the game screen is configured from: the layer it works on and the
 * name of its image.
 */
public class ControllerConfig extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(ControllerConfig.class);

    public int layer;

    public PooledText image;

    public static ControllerConfig obtain() {
        return (ControllerConfig) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }

    public void resetState() {
        layer = 0;
        image = null;
    }
}
