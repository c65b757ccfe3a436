package app.gfx.model;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * A pooled record of an image to draw: a file, or a group of images composed into one, with its size.
 */
public class Point extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(Point.class);

    /** Whether its layout job is kept and shared under its name. */
    public boolean persistent, cacheable;

    public PooledText imagePath;

    public GroupNode group;

    public int width, height, depth, frameCount;

    public void clear() {
        super.clear();
        imagePath = null;
        if (group != null) {
            group.recycle();
            group = null;
        }
        persistent = cacheable = false;
        width = height = depth = frameCount = 0;
    }

    public static Point obtain() {
        return (Point) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }
}
