package app.cache.data;

import app.cache.Scene;
import app.view.Attachable;
import neat.system.ObjectPool;
import neat.util.ObjectMap;

/**
 * The config of a page scene: the load requests it can make, by name.
 */
public class Context extends PageConfig {

    private static final ObjectPool pool = new ObjectPool(Context.class);

    /** The load requests, by name. */
    public ObjectMap nodes;

    public static Context obtain() {
        return (Context) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public Attachable createDrawable() {
        return Scene.current();
    }

    public void resetState() {
        super.resetState();
        nodes = ObjectMap.obtain();
    }

    public void clear() {
        super.clear();
        nodes.release();
        nodes = null;
    }
}
