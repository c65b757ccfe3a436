package app.gfx.model;

import neat.core.pool.PooledObject;
import neat.fixed.plane.Vec2;
import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * A pooled record of one child of a group: an image (with mask and highlight) or a sub-group, and where and how it is drawn.
 */
public class ChildSpec extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(ChildSpec.class);

    public PooledText imagePath, maskPath, highlightPath;

    /** A reference to a {@link GroupNode}. */
    public PooledObject groupRef;

    public int depth, x, y, width, height, sourceX, sourceY, sourceWidth, sourceHeight;

    public boolean centered, rotates, scales, antialias;

    public float rotation, scaleX = 1, scaleY = 1, colorScale = 1, colorOffset;

    /** The point it turns and scales about; null for its centre. */
    public Vec2 pivot;

    public void clear() {
        imagePath = maskPath = highlightPath = null;
        groupRef = null;
        depth = x = y = width = height = sourceX = sourceY = sourceWidth = sourceHeight = 0;
        centered = rotates = scales = antialias = false;
        rotation = colorOffset = 0;
        scaleX = scaleY = colorScale = 1;
        pivot = null;
    }

    public static ChildSpec obtain() {
        return (ChildSpec) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }
}
