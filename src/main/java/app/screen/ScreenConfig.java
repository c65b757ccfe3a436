package app.screen;

import app.GameScreen;
import app.cache.data.Context;
import app.view.Attachable;
import neat.system.ObjectPool;
import neat.util.PooledList;

/**
 * The game screen's config: its view, panel and overlay parts, and the renderer states of its layers.
 */
public class ScreenConfig extends Context {

    private static final ObjectPool pool = new ObjectPool(ScreenConfig.class);

    /** When set, the screen starts with the current renderer's cache cleared. */
    public Object primaryConfig;

    /** The renderer states of the screen's layers, or null. */
    public PooledList layers;

    public PanelConfig viewConfig, panelConfig, overlayConfig;

    public static ScreenConfig obtain() {
        return (ScreenConfig) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public Attachable createDrawable() {
        return GameScreen.getInstance();
    }

    public void clear() {
        super.clear();
        primaryConfig = null;
        layers = null;
        viewConfig = panelConfig = overlayConfig = null;
    }
}
