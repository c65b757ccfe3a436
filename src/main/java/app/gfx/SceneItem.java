package app.gfx;

import app.gfx.model.ItemSource;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled named item of a scene view, made from its record; released, it leaves the view.
 */
public class SceneItem extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(SceneItem.class);

    private SceneView view;

    private ItemSource source;

    public static SceneItem obtain(SceneView view) {
        SceneItem item = (SceneItem) pool.obtain();
        item.view = view;
        return item;
    }

    public void recycle() {
        pool.release(this);
    }

    public void setSource(ItemSource source) {
        this.source = source;
    }

    public void dispose() {
        view.removeItem(this);
        if (source != null) {
            source.release();
            source = null;
        }
        view = null;
    }
}
