package app.gfx.model;

import app.gfx.SceneView;
import app.gfx.ViewComponent;
import neat.core.pool.PooledObject;
import neat.util.PooledText;

/**
 * The base of the records that a scene makes its components from: the name, where the component is,
 * its depth and layers, and whether it paints in front of the scene's back layer.
 */
public abstract class ComponentSource extends PooledObject {

    public PooledText name;

    public int x, y, width, height, depth, layerMask;

    public boolean front;

    public PooledText getName() {
        return name;
    }

    /** A new component of this record in the view. */
    public abstract ViewComponent create(SceneView view);

    public void clear() {
        name = null;
        x = y = width = height = depth = layerMask = 0;
        front = false;
    }
}
