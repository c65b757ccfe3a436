package app.gfx.model;

import app.gfx.geom.Rect;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled record of how a scene is shown: its bounds and clip on the screen, its layers and the cell size of its dirty regions.
 */
public class SceneConfig extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(SceneConfig.class);

    /** The part of the screen it shows in, and the part it paints; null for all. */
    public Rect bounds, clip;

    public boolean ownLayer, sharedLayer;

    public int cellWidth, cellHeight;

    public void clear() {
        bounds = clip = null;
        ownLayer = sharedLayer = false;
        cellWidth = cellHeight = 0;
    }

    public static SceneConfig obtain() {
        return (SceneConfig) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }
}
