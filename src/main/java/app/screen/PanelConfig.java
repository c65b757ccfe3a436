package app.screen;

import app.cache.data.Source;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * One part of the game screen's config: it makes the config of a part's scene, named with the part's key,
 * so that the screen finds the scene under that key.
 */
public class PanelConfig extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(PanelConfig.class);

    public PooledText key;

    /** Makes the part's scene config. */
    public Source source;

    public static PanelConfig obtain() {
        return (PanelConfig) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public PooledObject createDrawable() {
        PooledObject config = source.create();
        config.setName(key);
        return config;
    }

    public void clear() {
        super.clear();
        key = null;
        source = null;
    }
}
