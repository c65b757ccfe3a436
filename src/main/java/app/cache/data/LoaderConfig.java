package app.cache.data;

import app.cache.PageLoader;
import app.view.Attachable;
import neat.system.ObjectPool;

/**
 * The config of the page loader: where its page's data comes from, and the fallback.
 */
public class LoaderConfig extends PageConfig {

    private static final ObjectPool pool = new ObjectPool(LoaderConfig.class);

    public Source source;

    public Source fallback;

    public static LoaderConfig obtain() {
        return (LoaderConfig) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public Attachable createDrawable() {
        return PageLoader.getInstance();
    }

    public void clear() {
        super.clear();
        source = null;
        fallback = null;
    }
}
