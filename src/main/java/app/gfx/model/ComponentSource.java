package app.gfx.model;

import app.gfx.SceneView;
import app.gfx.ViewComponent;
import neat.core.pool.PooledObject;

/**
 * The base of the records that a scene makes its components from: the name, where the component is,
 * its turn, depth and layers, and whether it paints in front of the scene's back layer.
 */
public abstract class ComponentSource extends PooledObject {

    public int x, y, width, height, depth, layerMask;

    public boolean front;

    /** The turn in degrees. */
    public float rotation;

    /** The scale it is drawn at. */
    public float scaleX = 1, scaleY = 1;

    /** A new component of this record in the view. */
    public abstract ViewComponent create(SceneView view);

    public void clear() {
        super.clear();
        x = y = width = height = depth = layerMask = 0;
        front = false;
        rotation = 0;
        scaleX = scaleY = 1;
    }
}
