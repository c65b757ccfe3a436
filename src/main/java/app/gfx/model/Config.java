package app.gfx.model;

import app.gfx.PooledBlendedDrawable;
import app.gfx.SceneView;
import app.gfx.ViewComponent;
import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * A pooled record of an image component: the image's name and whether the component takes its size.
 */
public class Config extends Params {

    private static final ObjectPool pool = new ObjectPool(Config.class);

    public boolean autoSize;

    public PooledText source;

    public static Config obtain() {
        return (Config) pool.obtain();
    }

    public ViewComponent create(SceneView view) {
        return PooledBlendedDrawable.obtain(view);
    }

    public void recycle() {
        pool.release(this);
    }

    public void clear() {
        super.clear();
        autoSize = false;
        source = null;
    }
}
