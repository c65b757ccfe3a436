package app.gfx.model;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.ObjectMap;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * A pooled record of a scene document: its projection, request node, layers, components, configurations and paint indices.
 */
public class SceneSource extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(SceneSource.class);

    /** References to its {@link LayoutSource} and to the layer of its request node. */
    public PooledObject layout, nodeLayer;

    public PooledText nodeName;

    public boolean backEnabled, frontEnabled;

    /** The {@link ComponentSource}s, or null. */
    public PooledList components;

    /** {@link SceneConfig}s under comma-separated capability flags. */
    public ObjectMap configs;

    public int baseIndex, indexStep, indexRange;

    public void clear() {
        if (components != null) {
            components.releaseElements();
            components.release();
            components = null;
        }
        if (configs != null) {
            configs.clearValues();
            configs.release();
            configs = null;
        }
        layout = nodeLayer = null;
        nodeName = null;
        backEnabled = frontEnabled = false;
        baseIndex = indexStep = indexRange = 0;
    }

    public static SceneSource obtain() {
        return (SceneSource) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }
}
