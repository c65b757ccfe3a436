package neat.util.asset;

import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.system.applet.DataChunk;
import neat.system.applet.ResourceSource;
import neat.system.graphics.renderer.AnimShadow;
import neat.util.PooledText;

/**
 * Makes assets from the data that a resource source holds under a key.
 */
public final class AssetLoader implements Poolable {

    private static final ObjectPool pool = new ObjectPool(AssetLoader.class);

    public static AssetLoader obtain() {
        return (AssetLoader) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    /** The animation asset held under the key, or null when the source has no data there. */
    public Asset load(ResourceSource owner, Object parent, PooledText key, PooledText typeName) {
        DataChunk data = owner.getData(key);
        if (data == null) {
            return null;
        }
        AnimShadow shadow = new AnimShadow();
        shadow.frames = data;
        return shadow;
    }
}
