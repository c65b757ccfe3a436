package app.gfx.model;

import neat.fixed.FixedPoint;
import neat.system.ObjectPool;

/**
 * A pooled record of a scene projection: the origin that depth moves a point along, the depth scale and the offset; null values are zero.
 */
public class TextSource extends LayoutSource {

    private static final ObjectPool pool = new ObjectPool(TextSource.class);

    public FixedPoint originX, originY, spacing, offsetX, offsetY;

    public void clear() {
        originX = originY = spacing = offsetX = offsetY = null;
    }

    public static TextSource obtain() {
        return (TextSource) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }
}
