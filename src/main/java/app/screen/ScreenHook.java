/*
 * Pooled page config: obtain takes an instance from this class's pool, recycle puts it back there,
 * and createDrawable hands the page a SubScreen obtained for it.
 */
package app.screen;

import app.SubScreen;
import app.cache.data.PageConfig;
import app.view.Attachable;
import neat.system.ObjectPool;

/**
 * The config of the game screen's overlay.
 */
public class ScreenHook extends PageConfig {

    private static final ObjectPool pool = new ObjectPool(ScreenHook.class);

    public static ScreenHook obtain() {
        return (ScreenHook) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public Attachable createDrawable() {
        return SubScreen.obtain();
    }
}
